package emitters.generators.xml;

import emitters.ObjectRegistry;
import emitters.VmodlEmitter;
import emitters.model.VmodlObject;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The EventExtensionEmitter is an emitter that produces an events.xml file from VMODL
 * listing all objects that derive from the configured event base class.
 */
public class EventExtensionEmitter extends VmodlEmitter {

   private static final String EVENTS_FILE_NAME = "events.xml";

   private static final String EVENT_NS_OPTIONS = "namespace";
   private static final String EVENT_FILE_NAME_OPTION = "file";

   private static final String EMITTED_EVENT_START = "<event id=\"";
   private static final String EMITTED_EVENT_END = "\" />";

   private String _eventNS; // namespace matching the namespace the events are in
   private String _outputFileName = EVENTS_FILE_NAME; // file to emit events to

   private final VmodlObject _eventBase; // base class of an Event
   private final Set<String> _events = new TreeSet<>(); // set of events accumulated from all VMODL objects

   public EventExtensionEmitter(Map<String, String> options, String eventBase) {
      // Initialize the event base
      _eventBase = ObjectRegistry.getObject(eventBase);
      if (_eventBase == null) {
         throw new RuntimeException("Event base class \"" + eventBase + "\" is not defined");
      }

      // extract the various options
      for (Map.Entry<String, String> entry : options.entrySet()) {
         String optionName = entry.getKey();
         String optionValue = entry.getValue();
         if (optionName.equals(EVENT_NS_OPTIONS)) {
            _eventNS = optionValue;
         } else if (optionName.equals(EVENT_FILE_NAME_OPTION)) {
            _outputFileName = optionValue;
         }
      }

      if (_eventNS == null) {
         throw new RuntimeException("Event Namespace options must be specified");
      }
   }

   /**
    * Returns whether the specified VmodlObject is an event.
    */
   private boolean isEvent(VmodlObject obj) {
      if (obj == null) {
         return false;
      } else if (obj == _eventBase) {
         return true;
      } else {
         return isEvent(obj.getBaseObject());
      }
   }

   /**
    * Given the objects that are defined in VMODL, traverses the Vmodl tree
    * and adds all encountered events to the events set
    */
   private void gatherEventObjects(Iterable<VmodlObject> objects) {
      for (VmodlObject obj : objects) {
         if (isEvent(obj)) {
            _events.add(obj.getName());
         }
         gatherEventObjects(obj.getNestedList());
      }
   }

   private void emitHeader() {
      emitLine("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
      emitLine("<events>");
      indent();
      emitLine("<!-- AUTOMATICALLY GENERATED CODE - DO NOT EDIT -->");
   }

   private void emitEvents() {
      for (String eventId : _events) {
         emitLine(EMITTED_EVENT_START, _eventNS, eventId, EMITTED_EVENT_END);
      }
   }

   private void emitFooter() {
      unindent();
      emitLine("</events>");
   }

   /**
    * Given a list of vmodl objects, traverses the vmodl tree and finds events, emits them
    * in a simple xml file
    */
   @Override
   public void emitObjects(List<VmodlObject> objects) {
      // clear the events list
      _events.clear();

      // traverse the nodes and gather the events
      gatherEventObjects(objects);

      // write out the resulting xml file
      beginFile(_outputFileName);
      emitHeader();
      emitEvents();
      emitFooter();
      endFile();
   }
}
