/*
 * Shows a local document in a Tencent TBS reader view, which serves as the fragment's root view.
 * The path arrives in the arguments set by newInstance and is read in onCreate; onCreateView
 * builds the reader, onViewCreated keeps it, and onActivityCreated checks the write-storage
 * permission before opening the file. If the permission is missing, the fragment asks for it,
 * either directly or after an explanation dialog, and onRequestPermissionsResult opens the file
 * once it is granted. Opening requires that the file exists, that the reader accepts its extension
 * and that a temp directory is available; each failure shows a toast. The reader is stopped in
 * onDestroy.
 */
package io.rong.file.preview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import cn.rongcloud.BaseApplication;
import cn.rongcloud.common.util.log.SLog;

import com.tencent.smtt.sdk.TbsReaderView;

import java.io.File;

/**
 * 预览文档
 *
 */
public class PreviewDocumentFragment extends Fragment implements TbsReaderView.ReaderCallback{

    // *** constants ***//
    private static final String TAG = "preview doc";
    /**
     * Subdirectory of the app's external files directory, handed to the reader as its temp path.
     */
    private static final String TBS_TEMP_DIR = "tbs-temp";
    /**
     * Request code that onRequestPermissionsResult matches to ignore results from other permission
     * requests.
     */
    private static final int REQUEST_WRITE_PERMISSION = 100;

    // *** parameters ***
    private static final String ARG_FILE_PATH = "file path";

    // *** members ***
    private String filePath;
    /**
     * Assigned only in onViewCreated; it stays null when onCreateView returned no view.
     */
    private TbsReaderView readerView;

    private OnFragmentInteractionListener mListener;

    public PreviewDocumentFragment() {
        // Required empty public constructor
    }

    /**
     *
     * @param filePath 预览的文件路径
     */
    public static PreviewDocumentFragment newInstance(String filePath) {
        // The path travels in the arguments bundle so that a fragment recreated by the system
        // still finds it in onCreate.
        PreviewDocumentFragment fragment = new PreviewDocumentFragment();
        Bundle args = new Bundle();
        args.putString(ARG_FILE_PATH, filePath);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            filePath = getArguments().getString(ARG_FILE_PATH);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Activity activity = getActivity();
        // With no activity there is no view, so readerView stays null and onActivityCreated
        // returns early.
        if(null == activity){
            return null;
        }
        return new TbsReaderView(activity,this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if(view instanceof TbsReaderView){
            readerView = (TbsReaderView) view;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Activity activity = getActivity();
        // All three are needed by openFile; if any is missing, nothing is opened and no permission
        // is requested.
        if(null == activity
                || readerView == null
                || filePath == null){
            return;
        }

        // When the permission is missing, hasPermission starts the request, and the file is opened
        // later from onRequestPermissionsResult.
        if(hasPermission(activity)){
            openFile();
        }
    }

    private void openFile(){
        // Both steps run, and the file is opened only if the reader accepted the extension and the
        // temp directory exists or was created.
        boolean preOpened = preOpen();
        String tempPath = getTempPath();
        if(preOpened && tempPath != null){
            // The reader reads the document path and its temp directory from these two bundle
            // keys.
            Bundle params = new Bundle();
            params.putString("filePath", filePath);
            params.putString("tempPath", tempPath);
            readerView.openFile(params);
            SLog.d("Teams-Log", TAG, "openFile complete");
        }
    }

    private boolean preOpen(){
        // A missing file ends here with a toast, before the reader is touched.
        if(!PreviewDocumentHelper.fileExists(filePath)){
            Toast.makeText(
                    getActivity(),
                    "file not exits!",
                    Toast.LENGTH_SHORT
            ).show();
            return false;
        }
        SLog.d("Teams-Log", TAG, "filePath:" + filePath);
        // Example: "/sdcard/report.pdf" gives "pdf", which the reader then checks for support.
        String extension = PreviewDocumentHelper.getExtension(filePath);
        SLog.d("Teams-Log", TAG, "extension:" + extension);
        // The reader returns false for a format it cannot show, which leads to the unsupported
        // toast.
        boolean opened = readerView.preOpen(extension, false);
        if (!opened){
            Toast.makeText(
                    getActivity(),
                    "not support this file!",
                    Toast.LENGTH_SHORT
            ).show();
            return false;
        }
        return true;
    }

    private String getTempPath(){
        File tempPathDir = new File(
                BaseApplication.getContext().getExternalFilesDir(null),
                TBS_TEMP_DIR
        );

        if(!tempPathDir.exists()){
            // mkdir creates only the last path level; if it fails, null makes openFile skip
            // opening.
            if(!tempPathDir.mkdir()){
                Toast.makeText(
                        getActivity(),
                        "temp file is not made!",
                        Toast.LENGTH_SHORT
                ).show();
                return null;
            }
        }

        String tempPath = tempPathDir.getAbsolutePath();
        SLog.d("Teams-Log",TAG,"tempPath:"+tempPath);
        return tempPath;
    }

    private boolean hasPermission(Activity activity){
        if (ActivityCompat.checkSelfPermission(
                activity,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED) {
            // 授权状态直接打开文件
            SLog.d("Teams-Log", TAG, "PERMISSION_GRANTED");
            return true;
        }

        SLog.d("Teams-Log", TAG, "PERMISSION_DENIED");

        // Android returns true here when the user denied the permission before, so an explanation
        // is shown first instead of asking at once.
        if (ActivityCompat.shouldShowRequestPermissionRationale(
                activity,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
        )){
            showPermissionExplain(
                    activity,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE
            );
        } else {
            requestPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        return false;
    }

    private void showPermissionExplain(
            Activity activity,
            final String permission
    ){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("permission explain")
                .setMessage("open file need store permissions!");
        // Only a positive button is set, so closing the dialog any other way leaves the file
        // unopened.
        builder.setPositiveButton(
                    "grant",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            requestPermission(permission);
                        }
                    }
        );
        builder.show();
    }

    private void requestPermission(final String permission){
        SLog.d("Teams-Log", TAG, "requestPermission start");
        // Requesting through the fragment sends the result to this fragment's
        // onRequestPermissionsResult.
        requestPermissions(
                new String[]{permission},
                REQUEST_WRITE_PERMISSION
        );
    }


    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    ) {
        if(requestCode != REQUEST_WRITE_PERMISSION){
            return;
        }

        // An empty result array means the request was interrupted, and that case is treated like a
        // denial.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            SLog.d("Teams-Log", TAG, "request permission result: granted");
            // 授权后直接打开文件
            openFile();
        } else {
            SLog.d("Teams-Log", TAG, "request permission result: denied");
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (readerView != null) {
            // Stops the reader when the fragment is destroyed; the null check covers a fragment
            // that never created its view.
            readerView.onStop();
        }
    }

    @Override
    public void onCallBackAction(Integer actionType, Object args, Object result) {
        SLog.d("Teams-Log", TAG, "onCallBackAction(" + actionType + ", " + args + ", "+ result + ")");
        // Every reader callback is logged, and only action 5011 produces a visible response, shown
        // only while an activity is attached.
        if(actionType == 5011){
            Activity activity = getActivity();
            if(null != activity){
                Toast.makeText(
                        activity,
                        "需要QQ浏览器支持！",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
    }
}
