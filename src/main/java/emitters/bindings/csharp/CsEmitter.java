/*
 * Both C# emitters get the same options and filename and run in order, stubs before meta types.
 * The meta-type emitter builds its own output name from that filename, so "out/Foo.cs" becomes
 * "Foo.MetaTypes.cs", prefixed by type.support.dir if that option is set.
 */
package emitters.bindings.csharp;

import emitters.VmodlEmitter;
import emitters.model.VmodlObject;

import java.util.List;
import java.util.Map;

/**
 * This class simply delegates to the various C# emitters.
 */
public class CsEmitter extends VmodlEmitter
{
    private final CsStubEmitter _stubEmitter;
    private final CsMetaTypeEmitter _metaTypeEmitter;

    public CsEmitter(Map<String, String> options, String filename)
    {
        _stubEmitter = new CsStubEmitter(options, filename);
        _metaTypeEmitter = new CsMetaTypeEmitter(options, filename);
    }
    
    @Override public void emitObjects(List<VmodlObject> objects)
    {
        _stubEmitter.emitObjects(objects);
        _metaTypeEmitter.emitObjects(objects);
    }
    
}
