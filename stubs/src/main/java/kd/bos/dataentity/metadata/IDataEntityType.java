// Plain stand-in of the host platform: the type of a data entity with its properties.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {

    DataEntityPropertyCollection getProperties();
}
