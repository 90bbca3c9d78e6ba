package cn.rongcloud.select.model;

import android.view.View;

/**
 * One pickable cloud document row: title, detail line, icon uri, update-time text, the row's click
 * listener and its checked flag. The id is the document's id.
 */
public class CloudDocItemModel extends ListItemModel {
    private String docTitle;
    private String docDetail;
    private String docIcon;
    private String docTime;
    private View.OnClickListener listener;
    private boolean isChecked;

    public String getDocTitle() {
        return docTitle;
    }

    public void setDocTitle(String docTitle) {
        this.docTitle = docTitle;
    }

    public String getDocDetail() {
        return docDetail;
    }

    public void setDocDetail(String docDetail) {
        this.docDetail = docDetail;
    }

    public String getDocIcon() {
        return docIcon;
    }

    public void setDocIcon(String docIcon) {
        this.docIcon = docIcon;
    }

    public String getDocTime() {
        return docTime;
    }

    public void setDocTime(String docTime) {
        this.docTime = docTime;
    }

    public View.OnClickListener getListener() {
        return listener;
    }

    public void setListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }
}
