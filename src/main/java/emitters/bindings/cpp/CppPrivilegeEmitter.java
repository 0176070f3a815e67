package emitters.bindings.cpp;

import emitters.model.Privilege;

import java.util.Map;

/**
 * Creates a C++ privilege header.
 *
 * It will create a list of all privIds and a list of all privIds + their
 * model provided info.
 */

public class CppPrivilegeEmitter extends PrivilegeValidator {

   public CppPrivilegeEmitter(final Map<String, String> options,
         final String filename) {
      super(options, filename);
   }

   /**
    * Returns the string representation of a constant corresponding to
    * the given privilege id.
    *
    * @param privilegeId   The ID of a privilege
    * @return              The privilege ID in constant string format
    */
   private String GetPrivilegeConstant(final String privilegeId) {
      return "PRIV_" + privilegeId.toUpperCase().replaceAll("\\.", "_");
   }

   @Override
   public void emitPrivileges() {

      // Building the constants in the header
      emitLine(
         "/******* AUTOMATICALLY GENERATED CODE - DO NOT EDIT *******/");
      emitLine("#pragma once");
      emitLine();

      emitLine("#include <vmacore/authorizebase.h>");
      emitLine();

      emitLine("namespace Vim {");
      emitLine("namespace Privilege {");
      emitLine();

      emitLine("struct Entry {");
      emitLine("\tconst char *privId;");
      emitLine("\tbool isOnParent;");
      emitLine("};");

      emitLine();

      emitLine("#ifdef _WIN32");
      emitLine("#define VIM_PRIV_LINKAGE extern __declspec(selectany)");
      emitLine("#else");
      emitLine("#define VIM_PRIV_LINKAGE static");
      emitLine("#endif");

      // define const char *PRIV_XXXXX constants
      for (final Privilege priv : _privList) {
         final String privConstant = GetPrivilegeConstant(priv.GetId());
         emitLine("VIM_PRIV_LINKAGE const char * const " +
               privConstant + " = \"" + priv.GetId() + "\";");
      }

      emitLine();
      emitLine(
            "static const size_t kPrivCount = " + _privList.size() + ";");
      emitLine("VIM_PRIV_LINKAGE const Entry sPrivileges[" +
                  _privList.size() + "] = {", INDENT);

      for (final Privilege priv : _privList) {
         final String privConstant = GetPrivilegeConstant(priv.GetId());
         emitLine("{ " + privConstant + ", " +
               (priv.IsOnParent() ? "true" : "false") + " },");
      }

      emitLine(UNINDENT, "};");

      emitLine();
      emitLine("class ProviderBase : public Vmacore::Authorize::AppModelProvider {");
      emitLine("public:", INDENT);

      emitLine("void GetPrivileges(std::list<Vmacore::Authorize::PrivilegeDef>& privs) override {", INDENT);
      emitLine("for (size_t i = 0; i < kPrivCount; ++i) {", INDENT);
      emitLine("const std::string& pId = sPrivileges[i].privId;");
      emitLine("const size_t pos = pId.rfind('.');");
      emitLine("privs.push_back(Vmacore::Authorize::PrivilegeDef(");
      emitLine("   pId, pId.substr(0, pos), sPrivileges[i].isOnParent));");
      emitLine(UNINDENT, "}");
      emitLine(UNINDENT, "}");
      emitLine(UNINDENT, "};");

      emitLine();
      // Close "Vim" and "Privilege" namespaces
      emitLine("} // namespace Privilege");
      emitLine("} // namespace Vim");
      emitLine();

      emitLine("namespace Vmacore { namespace Authorize {");
      emitLine("using namespace Vim::Privilege;");
      emitLine("typedef Vim::Privilege::ProviderBase VmomiPrivileges;");
      emitLine("} }");
   }
}
