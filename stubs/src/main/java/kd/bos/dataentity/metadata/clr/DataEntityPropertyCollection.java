// Stand-in for the host platform's property list: a list with a look-up by name.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IMetadata;

public class DataEntityPropertyCollection extends ArrayList<IMetadata> {
    public IMetadata get(String name) {
        return stream().filter(property -> property.getName().equals(name)).findFirst().orElse(null);
    }
}
