// Stand-in of the platform: the approval-record panel; shows the workflow process of the bill in the form,
// as the host sets it per bill pk.
package kd.bos.workflow.component;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.host.FormView;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;

public class ApprovalRecord extends Control {
    private static final Map<Object, Object[]> PROCESSES = new HashMap<>();

    public ApprovalRecord(String key, FormView view) {
        super(key, view);
    }

    public static void setProcess(Object billPk, String businessKey, List<IApprovalRecordGroup> groups) {
        PROCESSES.put(billPk, new Object[]{businessKey, groups});
    }

    public static void reset() {
        PROCESSES.clear();
    }

    private Object[] process() {
        return PROCESSES.getOrDefault(view.getModel().getDataEntity().getPkValue(), new Object[2]);
    }

    public String getBusinessKey() {
        return (String) process()[0];
    }

    @SuppressWarnings("unchecked")
    public List<IApprovalRecordGroup> getArData() {
        return (List<IApprovalRecordGroup>) process()[1];
    }
}
