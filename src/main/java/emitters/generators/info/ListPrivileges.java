/*
 * Writes one text file per managed object, listing the names of its methods and properties grouped
 * by the access they need: the system anonymous privilege, dynamic privileges, or no privilege id
 * at all. emitObjects walks the object tree recursively. For each managed object,
 * processManagedObject runs once for the configured kind, or three times when no kind was
 * configured. Each run sets a reporting context and passes matching members to reportApi. The
 * context fields and the file and header flags are shared state: reportApi opens the file and
 * writes a header lazily, and setReportingContext closes them when the object, section or kind
 * changes.
 */
package emitters.generators.info;

import emitters.VmodlEmitter;
import emitters.core.PrivilegeDefinitionBuilder;
import emitters.model.ManagedObject;
import emitters.model.Method;
import emitters.model.Property;
import emitters.model.VmodlApi;
import emitters.model.VmodlObject;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Prints executables (i.e. methods and properties) grouped by their privileges.
 * 
 * For each managed object, this emitter lists executables which have the same privilege.
 * 
 * The following two collections are reported separately, methods first, properties
 * following, within each object.
 */
public class ListPrivileges extends VmodlEmitter {

   public ListPrivileges(final Map<String, String> options, final String folder) {
      _folderPrefix = folder + File.separator;
      // The kind option is optional. When it is absent, _kind stays null and every managed object
      // is reported under all three kinds.
      final String kindParameter = options.get("kind");
      Kind kind = null;
      if (kindParameter != null) {
         if (kindParameter.equals("anonymous")) {
            kind = Kind.ANONYMOUS;
         } else if (kindParameter.equals("dynamic")) {
            kind = Kind.DYNAMIC;
         } else if (kindParameter.equals("default")) {
            kind = Kind.DEFAULT;
         } else {
            throw new RuntimeException("Unsupported info.perm.kind: " + kindParameter);
         }
      }
      _kind = kind;
   }

   @Override
   public void emitObjects(final List<VmodlObject> objects) {
      processObjectList(objects);
      // A last null context closes any open header and file, because only a change of context does
      // so. equals with a null argument is false, so the header check fires too.
      setReportingContext(null, null, null);
   }

   private void processObjectList(final Collection<VmodlObject> objects) {
      for (final VmodlObject object : objects) {
         switch (object.getKind()) {
         case ManagedObject:
            final ManagedObject managedObject = (ManagedObject) object;
            if (_kind != null) {
               processManagedObject(managedObject, _kind);
            } else {
               processManagedObject(managedObject, Kind.ANONYMOUS);
               processManagedObject(managedObject, Kind.DYNAMIC);
               processManagedObject(managedObject, Kind.DEFAULT);
            }
            break;
         default:
            break;
         }
         processObjectList(object.getNestedList());
      }
   }

   private void processManagedObject(final ManagedObject managedObject, final Kind kind) {
      setReportingContext(managedObject, "Methods", kind);
      for (final Method method : managedObject.getMethodList()) {
         if (shouldReport(method.getPrivilegeId(), method.isDynamicPrivs(), kind)) {
            reportApi(method);
         }
      }

      setReportingContext(managedObject, "Managed properties", kind);
      for (final Property property : managedObject.getPropertyListWithOverrides()) {
         // Properties pass false as the dynamic flag, so they never appear in the DYNAMIC report.
         if (shouldReport(property.getPrivilegeId(), false, kind)) {
            reportApi(property);
         }
      }
   }

   /**
    * A member can match more than one kind. A dynamic method whose privilege id is the anonymous
    * one is listed under both ANONYMOUS and DYNAMIC, while DEFAULT needs both no privilege id and
    * no dynamic flag.
    */
   private boolean shouldReport(final String privId, final boolean isDynamic, final Kind kind) {
      switch (kind) {
      case ANONYMOUS:
         return PrivilegeDefinitionBuilder.PRIV_SYSTEM_ANONYMOUS.equals(privId);
      case DYNAMIC:
         return isDynamic;
      case DEFAULT:
         return privId == null && !isDynamic;
      default:
         return false;
      }
   }

   /**
    * Emit new header if new MO or if not MO but APIs kind has changed
    */
   private void setReportingContext(final ManagedObject managedObject, final String apiKind,
         final Kind reportKind) {
      if (_isHeaderWritten && (!_apiKind.equals(apiKind) || !_reportKind.equals(reportKind))) {
         unindent();
         emitLine();
         _isHeaderWritten = false;
      }
      // This is a reference comparison, so the file ends only when the managed object itself
      // changes, and the three kind passes for one object share a single file.
      if (_isFileOpened && managedObject != _currentMo) {
         endFile();
         _isFileOpened = false;
      }
      _currentMo = managedObject;
      _apiKind = apiKind;
      _reportKind = reportKind;
   }

   private void reportApi(final VmodlApi vmodlApi) {
      // The file and its title are created on the first matching member, so an object with no
      // matching members produces no file.
      if (!_isFileOpened) {
         _isFileOpened = true;
         beginFile(_currentMo);
         emitLine("Executables in ", _currentMo.getQualifiedVmodlType(), ":");
         emitLine();
      }
      if (!_isHeaderWritten) {
         _isHeaderWritten = true;
         emitLine(_apiKind, " with ", _reportKind.toString(), " access:");
         indent();
      }
      emitLine("- ", vmodlApi.getName());
   }

   private void beginFile(final VmodlObject object) {
      // Dots become path separators, so type a.b.C is written to folder/a/b/C.txt.
      final String fileName = object.getQualifiedVmodlType().replace(".", File.separator);
      beginFile(_folderPrefix + fileName + ".txt");
   }

   enum Kind {
      ANONYMOUS, DYNAMIC, DEFAULT
   }

   private final String _folderPrefix;
   private final Kind _kind;
   private ManagedObject _currentMo;
   private String _apiKind;
   private Kind _reportKind;
   private boolean _isFileOpened;
   private boolean _isHeaderWritten;
}
