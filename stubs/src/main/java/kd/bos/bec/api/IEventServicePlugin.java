// Plain stand-in of the host platform: a plugin the event service calls with a business event.
package kd.bos.bec.api;

import kd.bos.bec.model.KDBizEvent;

public interface IEventServicePlugin {

    Object handleEvent(KDBizEvent event);
}
