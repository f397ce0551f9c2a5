// Stand-in for the host platform's event: the plug-ins name the fields to load.
package kd.bos.entity.plugin;

import java.util.LinkedHashSet;
import java.util.Set;

public class PreparePropertysEventArgs {
    private final Set<String> fieldKeys = new LinkedHashSet<>();

    public Set<String> getFieldKeys() {
        return fieldKeys;
    }
}
