// Stand-in of the platform: a group of approval records of a workflow process.
package kd.bos.workflow.component.approvalrecord;

public interface IApprovalRecordGroup {
}
