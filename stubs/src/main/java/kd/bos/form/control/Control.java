// Stand-in of the platform: a control of an open form, with the listeners added to it by kind.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.host.FormView;

public class Control {
    protected final String key;
    protected final FormView view;
    private final Map<String, List<Object>> listeners = new HashMap<>();

    public Control(String key, FormView view) {
        this.key = key;
        this.view = view;
    }

    public String getKey() {
        return key;
    }

    public void addClickListener(Object listener) {
        addListener("click", listener);
    }

    protected void addListener(String kind, Object listener) {
        listeners.computeIfAbsent(kind, k -> new ArrayList<>()).add(listener);
    }

    public List<Object> getListeners(String kind) {
        return listeners.getOrDefault(kind, List.of());
    }
}
