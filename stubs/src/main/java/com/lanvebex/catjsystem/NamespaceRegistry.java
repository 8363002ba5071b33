// Stand-in for the platform's namespace registry of an XML writer: a prefix per namespace (xsi for
// the XML Schema instance one), with the count of the references taken on it and not released.
package com.lanvebex.catjsystem;

import java.util.HashMap;
import java.util.Map;

public class NamespaceRegistry
{
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    public static class Reference
    {
        private final String prefix;
        private int refCount;

        Reference(String prefix)
        {
            this.prefix = prefix;
        }

        public String getPrefix()
        {
            return prefix;
        }

        /**
         * 1 when the namespace has just been referenced for the first time in scope: its
         * declaration is to be written.
         */
        public int getRefCount()
        {
            return refCount;
        }
    }

    private final Map<String, Reference> references = new HashMap<>();

    public Reference referenceNamespace(String uri)
    {
        Reference reference = references.get(uri);
        if (reference == null) {
            reference = new Reference(XSI.equals(uri) ? "xsi" : "ns" + (references.size() + 1));
            references.put(uri, reference);
        }
        reference.refCount++;
        return reference;
    }

    public void dereferenceNamespace(String uri)
    {
        references.get(uri).refCount--;
    }

    /**
     * The number of namespaces referenced and not released.
     */
    public int getReferencedNamespaceCount()
    {
        int count = 0;
        for (Reference reference : references.values())
            count += reference.refCount > 0 ? 1 : 0;
        return count;
    }
}
