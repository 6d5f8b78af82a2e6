// Stand-in of the platform: an open form (or list) page.
package kd.bos.form;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    IDataModel getModel();

    <T extends Control> T getControl(String key);

    String getPageId();

    String getEntityId();

    FormShowParameter getFormShowParameter();

    IFormView getViewNoPlugin(String pageId);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void showTipNotification(String msg);

    void showTipNotification(String msg, int duration);

    void showSuccessNotification(String msg);

    void showErrorNotification(String msg);

    void showMessage(String msg);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void openUrl(String url);

    void showForm(FormShowParameter param);

    void updateView();

    void updateView(String key);

    void updateView(String key, int row);

    PageCache getPageCache();

    OperationResult invokeOperation(String operateKey);

    OperationResult invokeOperation(String operateKey, OperateOption option);
}
