package emitters;

import emitters.backend.Platform;
import emitters.lists.BuiltIns;
import emitters.model.Method;
import emitters.model.Parameter;
import emitters.model.Property;
import emitters.model.Version;
import emitters.model.VmodlApi;
import emitters.model.VmodlObject;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base for code generators. It tracks one open output file at a time, builds its text in memory
 * with indentation and gap handling, and decides which API items are emitted.
 */
public abstract class VmodlEmitter {
   /**
    * Manage whether generated code should include internal decls.
    */
   protected void setHideInternalDecls(boolean b) {
      _hideInternalDecls = b;
   }

   protected boolean hideInternalDecls() {
      return _hideInternalDecls;
   }

   /**
    * Manage whether generated code should include undocumented decls.
    */
   protected void setHideUndocumentedDecls(boolean b) {
      _hideUndocumentedDecls = b;
   }

   protected boolean hideUndocumentedDecls() {
      return _hideUndocumentedDecls;
   }

   /**
    * Return true if generated code should include a parameter.
    *
    * A parameter without a version is always included; otherwise it is
    * included only when the target version contains it.
    */
   protected boolean shouldGenerateFor(Parameter param) {
      Version paramVersion = param.getVersion();
      if (paramVersion == null) {
         return true;
      }
      // A parameter with a version is included only when the target version's isAncestor check
      // accepts that version.
      return Versions.getTargetVersion().isAncestor(paramVersion);
   }

   /** Return true if generated code should include the given API item. */
   protected boolean shouldGenerate(VmodlApi vmodlApi) {
      // The undocumented and internal filters run before the version check, so a hidden item is
      // dropped even when the target is new enough.
      if (_hideUndocumentedDecls && vmodlApi.isUndocumented()) {
         return false;
      }
      if (_hideInternalDecls && Versions.isInternalAtTarget(vmodlApi)) {
         return false;
      }
      return Versions.isTargetNewerThan(vmodlApi.getVersion());
   }

   /**
    * The base ignores obj. Overrides can use it to filter members by their owning object.
    */
   protected boolean shouldGenerateFor(VmodlObject obj, Method method) {
      return shouldGenerate(method);
   }

   protected boolean shouldGenerateFor(VmodlObject obj, Property prop) {
      return shouldGenerate(prop);
   }

   protected boolean shouldGenerateFor(VmodlObject obj) {
      return shouldGenerate(obj);
   }

   /**
    * Start a new file that will be emitted when endFile is called.  The actual
    * write is deferred and performed in endFile only if the data has changed.
    */
   protected void beginFile(String filename) {
      // _filename and _buffer are set and cleared together, so either being non-null means a file
      // is still open.
      if (_filename != null || _buffer != null) {
         throw new RuntimeException("beginFile called twice without endFile");
      }
      // Reset per-file state so indentation from an earlier file does not carry over.
      _indent = 0;
      _indentStackPos = 0;
      _filename = filename;
      _buffer = new StringBuilder();
      // Both flags start true. The first emit gets the indent prefix, and an emitGap at the top of
      // a file adds no leading blank line.
      _newline = true;
      _gap = true;
   }

   /**
    * Finish a file that was started by beginFile.
    *
    * Write the file only if it is new or it is different from what
    * is already on disk.
    */
   protected void endFile(String filename, StringBuilder buffer) {
      if (filename == null || buffer == null) {
         throw new RuntimeException("endFile called without beginFile");
      }

      boolean unchanged = false; // assume file contents changed
      String newFileContents = buffer.toString();
      File fPath = Platform.getFileHandle(filename);
      int newSize = buffer.length();
      // File.length is 0 for a missing file and counts bytes, while buffer.length counts chars.
      // The contents are read and compared only when the two sizes match; any mismatch rewrites
      // the file.
      int oldSize = (int) fPath.length();
      if (oldSize == newSize) {
         try {
            FileReader fReader = new FileReader(fPath);
            char[] oldData = new char[oldSize];
            fReader.read(oldData, 0, oldSize);
            fReader.close();
            String oldFileContents = new String(oldData);
            if (oldFileContents.equals(newFileContents)) {
               unchanged = true;
            }
         } catch (IOException ex) {
            // A read failure is treated as a change, so the file is still written.
            System.err.println("Can't read source '" + filename + "' -- assuming changed");
         }
      }

      if (!unchanged) {
         PrintWriter outFile = Platform.createTextFile(new File(filename));
         outFile.print(newFileContents);
         outFile.close();
      }
   }

   protected void endFile() {
      endFile(_filename, _buffer);
      // Clearing both fields lets the next beginFile pass its guard.
      _buffer = null;
      _filename = null;
   }

   protected String getFilename() {
      return _filename;
   }

   /*
    * Codegen output buffering.
    */

   /**
    * Enums intended to be inline in method calls to indent or unindent before and after
    * doing another emit...() method.
    */
   protected static enum INDENT_ {}

   /**
    * The enum types have no constants, so these are always null. They only select an emitLine
    * overload at compile time.
    */
   protected static final INDENT_ INDENT = null;

   protected static enum UNINDENT_ {}

   protected static final UNINDENT_ UNINDENT = null;

   /**
    * Configure the string used to print one level of indent.
    */
   protected void setIndentSpaces(String spaces) {
      // Rebuilds the prefix table, where entry i holds i copies of spaces. Only this emitter's
      // reference changes; the shared default array is left as it is.
      _indentList = new String[MAX_INDENT_LEVEL];
      initIndentList(_indentList, spaces);
   }

   /**
    * Increase the indentation level for subsequent emit...() calls.
    */
   protected void indent() {
      _indent++;
   }

   /**
    * Reduce the indentation level for subsequent emit...() calls.
    */
   protected void unindent() {
      // There is no lower bound. A negative level makes emitIndents add no prefix instead of
      // failing.
      _indent--;
   }

   /**
    * Push the current indentation level onto an internal stack of indentation levels,
    * to be restored later by popIndent().
    */
   protected void pushIndent() {
      // The stack holds 8 levels. A ninth push without a pop, or a pop on an empty stack, throws
      // ArrayIndexOutOfBoundsException.
      _indentStack[_indentStackPos++] = _indent;
   }

   /**
    * Pop the previous level of indentation, pushed by a prior call to pushIndent, to
    * be used for subsequent emit...() calls.
    */
   protected void popIndent() {
      _indent = _indentStack[--_indentStackPos];
   }

   /**
    * Leading tabs in partial add indent levels. For example, at level 2, "\t\tfoo" gets the
    * level-4 prefix. The return value is the number of tabs used, so the caller can skip them. The
    * level plus the tabs must stay below MAX_INDENT_LEVEL.
    */
   private int emitIndents(String partial) {
      if (!_newline) {
         return 0;
      }

      int tabs = 0;
      // With a negative level, no prefix is added and any leading tabs stay in the text.
      if (_indent >= 0) {
        for (; tabs < partial.length() && partial.charAt(tabs) == '\t'; ++tabs)
           ;
        _buffer.append(_indentList[_indent + tabs]);
      }

      _newline = false;
      return tabs;
   }

   /**
    * Ensures that a gap is printed at this point in the source, whether at
    * the beginning of a new line or following an existing blank line.
    */
   protected void emitGap() {
      // Repeated calls give at most one blank line. From the middle of a line, the first call only
      // ends that line and a second call adds the blank line.
      if (!_gap) {
         endLine();
      }
   }

   private void endLine() {
      // _gap records whether the line just ended was empty, meaning it had no text since the last
      // newline.
      _gap = _newline;
      _buffer.append("\n");
      _newline = true;
   }

   /**
    * Append text to the current line.  If this is the first call to emitPartial
    * since the start of the last line, the current indentation level is used.
    */
   protected void emitPartial(String partial) {
      int skip = emitIndents(partial);
      if (skip == 0) {
         _buffer.append(partial);
      } else {
         // Drop the leading tabs that emitIndents already turned into indentation.
         _buffer.append(partial, skip, partial.length());
      }
   }

   /**
    * Emit a string composed from multiple string parts. There is no separator.
    */
   protected void emitPartial(String... partials) {
      if (partials == null) {
         return;
      }
      // An empty array throws here. Only the first part gets indent and tab handling; later parts
      // are appended as they are.
      emitPartial(partials[0]);
      for (int i = 1; i < partials.length; i++) {
         _buffer.append(partials[i]);
      }
   }

   /** Start a new line, with no content (blank line or end of line). */
   protected void emitLine() {
      endLine();
   }

   /** Print an entire line, including the current indent level and newline. */
   protected void emitLine(String partial) {
      emitPartial(partial);
      endLine();
   }

   /**
    * The indent applies to the lines after this one.
    */
   protected void emitLine(String partial, INDENT_ indent) {
      emitLine(partial);
      indent();
   }

   protected void emitLine(INDENT_ indent, String partial) {
      indent();
      emitLine(partial);
   }

   /**
    * The unindent applies to this line as well, for closing lines.
    */
   protected void emitLine(UNINDENT_ unindent, String partial) {
      unindent();
      emitLine(partial);
   }

   /** Emit one whole line composed from multiple parts. */
   protected void emitLine(String... partials) {
      emitPartial(partials);
      endLine();
   }

   protected void emitLine(INDENT_ indent, String... partials) {
      indent();
      emitLine(partials);
   }

   /* Abstract methods that subclasses should implement. */
   /** Emit all provided VmodlObjects for whatever output the subclass implements. */
   public abstract void emitObjects(List<VmodlObject> objs);

   /* Data members. */
   private boolean _hideInternalDecls = true;
   /**
    * Both default to true, so internal and undocumented decls are hidden unless a subclass turns
    * this off.
    */
   private boolean _hideUndocumentedDecls = true;

   private String _filename;
   private StringBuilder _buffer;
   private int _indent;
   private int _indentStackPos;
   private int[] _indentStack = new int[8];
   private boolean _newline;
   private boolean _gap;
   private String[] _indentList = _defaultIndentList;

   /* Static help functions available to subclasses. */
   protected static boolean parseOptionalBoolean(String s, boolean defaultValue) {
      return (s != null) ? Boolean.parseBoolean(s) : defaultValue;
   }

   protected static String capitalize(String s) {
      if (s == null || s.isEmpty()) {
         return s;
      }
      // Only the first character changes. For example, "fooBar" becomes "FooBar".
      return s.substring(0, 1).toUpperCase() + s.substring(1);
   }

   protected static String qq(String s) {
      return "\"" + s + "\"";
   }

   protected static String qb(String s) {
      return "<" + s + ">";
   }

   protected static String qs(String s) {
      return "'" + s + "'";
   }

   protected static String itos(int i) {
      return Integer.toString(i);
   }

   /**
    * Return a string of all items in a list, separated by sep.  Equivalent to
    * Python's list join method.
    */
   public static String join(Collection<?> list, String sep) {
      // An empty collection gives "". Elements are appended with their toString, so ["a", "b"]
      // with "." gives "a.b".
      StringBuilder sbuf = new StringBuilder();
      boolean first = true;
      for (Object elt : list) {
         if (!first) {
            sbuf.append(sep);
         }
         sbuf.append(elt);
         first = false;
      }
      return sbuf.toString();
   }

   protected static String join(Collection<?> list) {
      return join(list, ", ");
   }

   /**
    * Get the appropriate namespace string for a package by getting each
    * segment of the package path and looking it up in a mapping table.  The
    * table will look up explicit names, and if no entry exists in the table
    * for a given portion, the standard convention is to capitalize the first
    * letter.
    */
   public static String getNamespace(String pkg) {
      List<String> nsList = new ArrayList<String>();
      // The split argument is a regex, so "[.]" matches a literal dot. A null pkg throws
      // NullPointerException.
      for (String ns : pkg.split("[.]")) {
         if (_packageMap.containsKey(ns)) {
            ns = _packageMap.get(ns);
         } else {
            ns = Utils.capitalize(ns);
         }
         // Empty segments, whether from ".." or from a map entry of "", are dropped. Mapping a
         // segment to "" therefore removes it from the namespace.
         if (ns.length() > 0) {
            nsList.add(ns);
         }
      }
      return join(nsList, ".");
   }

   /**
    * Is this a built-in definition?
    */
   protected static boolean isBuiltin(VmodlObject obj) {
      return _builtins.contains(obj.getQualifiedVmodlType());
   }
   
   /*
    * Utility methods.
    */

   private static void initIndentList(String[] list, String spaces) {
      list[0] = "";
      for (int i = 1; i < list.length; i++) {
         list[i] = list[i - 1] + spaces;
      }
   }

   protected static void insertVersion(List<Version> list, Version version) {
      boolean found = false;
      for (int i = 0; i < list.size(); i++) {
         Version vPos = list.get(i);
         // Duplicates are detected by identity only, and only when found before an ancestor entry.
         // An equal but distinct Version is still inserted.
         if (vPos == version) {
            found = true;
            break;
         } else if (Versions.isAncestor(vPos, version)) {
            // Inserted before the first entry that Versions.isAncestor reports as its ancestor, or
            // appended if there is none.
            list.add(i, version);
            found = true;
            break;
         }
      }
      if (!found) {
         list.add(version);
      }
   }

   /* Static data members. */
   protected static final BuiltIns _builtins = new BuiltIns();

   public static Map<String, String> _packageMap = new HashMap<String, String>();

   /**
    * Valid indent levels are 0 to 15.
    */
   private static final int MAX_INDENT_LEVEL = 16;
   private static final String[] _defaultIndentList = new String[MAX_INDENT_LEVEL];
   static {
      initIndentList(_defaultIndentList, "   ");
   }
}
