/*
 * String helpers that split delimited names and paths, plus model lookups that climb the
 * base-object chain. Each lookup searches an object's own members before its base, so a match in a
 * derived type hides one of the same name in a base.
 */
package emitters.bindings.csharp;

import emitters.model.Property;
import emitters.model.VmodlObject;

public class Common
{
    public static String firstWord(String s, String wordDelim)
    {
        int index = s.indexOf(wordDelim);
        if (index != -1)
        {
            return s.substring(0, index);
        }
        return s;
    }

    public static String removeFirstWord(String s, String wordDelim, StringBuffer word)
    {
        // word is cleared first, so one buffer can be reused across calls.
        word.setLength(0);
        int index = s.indexOf(wordDelim);
        if (index == -1)
        {
            word.append(s);
            return "";
        }
        
        word.append(s.substring(0, index));
        // Skips one character past the delimiter. For example, ("a.b.c", ".") puts "a" in word and
        // returns "b.c"; with no delimiter, word gets all of s and "" is returned.
        return s.substring(index + 1);
    }

    public static String lastWord(String s, String wordDelim)
    {
        int index = s.lastIndexOf(wordDelim);
        if (index == -1)
        {
            return s;
        }
        return s.substring(index + 1);
    }

    public static String lastWord(String s, String[] wordDelims)
    {
        int index = -1;
        for (String wordDelim : wordDelims)
        {
            // Keeps the rightmost match among all delimiters; for example, "dir\\sub/Foo.cs" with
            // {"\\", "/"} gives "Foo.cs".
            index = Math.max(index, s.lastIndexOf(wordDelim));
        }
        if (index == -1)
        {
            return s;
        }
        return s.substring(index + 1);
    }

    public static String removeLastWord(String s, String wordDelim)
    {
        int index = s.lastIndexOf(wordDelim);
        if (index == -1)
        {
            // With no delimiter this returns "", not s: "Foo" with "." gives "".
            return "";
        }
        return s.substring(0, index);
    }

    public static String relativePath(String relativeTo, String path, String wordDelim)
    {
        if (relativeTo.length() > 0)
        {
            // The delimiter is appended so that only a whole leading segment is stripped:
            // relativeTo "A" turns "A.B.C" into "B.C" but leaves "AB.C" unchanged.
            String relativeRoot = relativeTo + wordDelim;
            if (path.startsWith(relativeRoot))
            {
                return path.substring(relativeRoot.length());
            }
        }
        return path;
    }

    public static Property propertyByName(VmodlObject obj, String propName)
    {
        for (Property prop : obj.getPropertyList())
        {
            if (prop.getName().equals(propName))
            {
                return prop;
            }
        }

        if (obj.getBaseObject() != null)
        {
            // Climbs base objects until a match is found; returns null when the whole chain lacks
            // the name.
            return propertyByName(obj.getBaseObject(), propName);
        }

        return null;
    }

    public static VmodlObject nestedTypeByName(VmodlObject obj, String name)
    {
        if (obj == null) {
            return null;
        }
        
        for (VmodlObject nestedObj : obj.getNestedList())
        {
            if (nestedObj.getClassName().equals(name))
            {
                return nestedObj;
            }
        }
        
        return nestedTypeByName(obj.getBaseObject(), name);
    }

    public static boolean containsNestedTypeOfName(VmodlObject obj, String name)
    {
        return nestedTypeByName(obj, name) != null;
    }

    public static VmodlObject conflictingContainerNestedType(VmodlObject obj)
    {
        VmodlObject container = obj.getContainer();
        VmodlObject containerBase = (container == null ? null : container.getBaseObject());
        // Looks in the container's base for a nested type with the same class name;
        // CsMetaTypeEmitter adds a "new" modifier when one is found.
        return Common.nestedTypeByName(containerBase, obj.getClassName());
    }
}
