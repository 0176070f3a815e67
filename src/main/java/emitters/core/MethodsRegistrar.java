/*
 * Assigns wire names to methods and qualifies those whose base names clash. Every register call
 * must come before setMethodsWireNames. A name seen once stays in _registry. The second
 * registration of the same name moves both methods into _multiRegistry, where any later duplicates
 * are appended.
 */
package emitters.core;

import emitters.Utils;
import emitters.model.Method;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import vmodl.wsdlName;

public class MethodsRegistrar {

    private Map<String, Method> _registry = new HashMap<>();
    private Map<String, List<Method>> _multiRegistry = new HashMap<>();

    public void register(String name, wsdlName wsdlName, Method method) {
        final String methodName = getMethodName(wsdlName, name);
        List<Method> methodList = _multiRegistry.get(methodName);
        if (methodList == null) {
            final Method existingLateWsdl = _registry.get(methodName);
            if (existingLateWsdl == null) {
                _registry.put(methodName, method);
                return;
            }
            _registry.remove(methodName);
            methodList = new ArrayList<>(2);
            _multiRegistry.put(methodName, methodList);
            methodList.add(existingLateWsdl);
        }
        methodList.add(method);
    }

    public void setMethodsWireNames() {
        // Clashing method names are qualified with the wsdl name of their container
        for (Map.Entry<String, List<Method>> entry : _multiRegistry.entrySet()) {
            final String methodName = entry.getKey();
            for (Method method : entry.getValue()) {
                // E.g. two methods keyed Foo in containers whose wsdl names are A and B, where the
                // B method is a task, become A_Foo and B_Foo_Task; a lone non-task Bar in
                // _registry stays Bar.
                final String wsdlName = method.getContainer().getWsdlName() + "_"
                                        + getWsdlName(method, methodName);
                method.setWsdlName(wsdlName);
            }
        }

        for (Map.Entry<String, Method> entry : _registry.entrySet()) {
            final Method method = entry.getValue();
            final String wsdlName = getWsdlName(method, entry.getKey());
            method.setWsdlName(wsdlName);
        }
    }

    public static String getMethodName(wsdlName wsdlName, String name) {
        // An explicit wsdlName annotation wins; otherwise the Java name is passed through
        // Utils.capitalize, and that result is the key used for clash detection.
        return wsdlName != null ? wsdlName.value() : Utils.capitalize(name);
    }

    private static String getWsdlName(Method method, String methodName) {
        return method.isTask() ? (methodName + "_Task") : methodName;
    }
}
