/*
 * Shows a local document in a TbsReaderView, opening it only once the write-storage permission is
 * held. newInstance stores the path in the arguments and onCreate reads it back. onCreateView
 * builds the reader with this fragment as its callback, and onViewCreated keeps a reference to it.
 * onActivityCreated opens the file at once if permission is granted; otherwise the request,
 * possibly after an explanation dialog, ends in onRequestPermissionsResult, which opens the file
 * on grant. Opening checks that the file exists and is supported, ensures a temp directory and
 * passes both paths to the reader; onDestroy stops the reader.
 */
package cn.rongcloud.rce.kit.ui.file;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import cn.rongcloud.common.util.log.SLog;
import com.tencent.smtt.sdk.TbsReaderView;

import java.io.File;

/**
 * Previews a local document with the TBS reader view.
 */
public class PreviewDocumentFragment extends Fragment
        implements TbsReaderView.ReaderCallback {

    private static final String ARG_FILE_PATH = "file path";

    private static final String TBS_TEMP_DIR = "tbs-temp";
    private static final int REQUEST_WRITE_PERMISSION = 100;
    private static final String TAG = "preview doc";

    private String filePath;

    private TbsReaderView readerView;

    private OnFragmentInteractionListener mListener;

    /**
     * The path travels through the fragment arguments, so it is restored when the system recreates
     * the fragment.
     */
    public static PreviewDocumentFragment newInstance(String filePath) {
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity activity = getActivity();
        // Without an activity no view is made; readerView then stays null and onActivityCreated
        // opens nothing.
        if (activity == null) {
            return null;
        }
        return new TbsReaderView(activity, this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (view instanceof TbsReaderView) {
            readerView = (TbsReaderView) view;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Both the reader and the path must be present. If permission is missing, hasPermission
        // starts the request, and opening waits for onRequestPermissionsResult.
        if (readerView != null && filePath != null) {
            if (hasPermission(activity)) {
                openFile();
            }
        }
    }

    /**
     * Opens only when preOpen passes and a temp directory is available, and hands both paths to
     * the reader under the keys "filePath" and "tempPath". Either failure has already shown its
     * own toast.
     */
    private void openFile() {
        boolean isPreOpen = preOpen();
        String dir = getTempPath();
        if (isPreOpen && dir != null) {
            Bundle bundle = new Bundle();
            bundle.putString("filePath", filePath);
            bundle.putString("tempPath", dir);
            readerView.openFile(bundle);
            SLog.d("Teams-Log", TAG, "openFile complete");
        }
    }

    /**
     * 检查是否支持打开此格式的文件
     */
    private boolean preOpen() {
        // Existence is checked first, so the support check never runs on a missing file.
        if (!PreviewDocumentHelper.fileExists(filePath)) {
            Toast.makeText(getActivity(), "file not exits!", Toast.LENGTH_SHORT).show();
            return false;
        }
        SLog.d("Teams-Log", TAG, "filePath:" + filePath);
        String extension = PreviewDocumentHelper.getExtension(filePath);
        SLog.d("Teams-Log", TAG, "extension:" + extension);
        // The reader decides support from the extension alone.
        boolean isSupportFile = readerView.preOpen(extension, false);
        if (!isSupportFile) {
            Toast.makeText(getActivity(), "not support this file!", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * 创建临时文件夹
     */
    private String getTempPath() {
        String dir = null;
        // Uses a single "tbs-temp" directory directly under external storage; mkdir creates only
        // that one level, and the method returns null when that fails.
        File file = new File(Environment.getExternalStorageDirectory(), TBS_TEMP_DIR);
        if (!file.exists()) {
            boolean ok = file.mkdir();
            if (ok) {
                dir = file.getAbsolutePath();
                SLog.d("Teams-Log", TAG, "tempPath:" + dir);
            } else {
                Toast.makeText(getActivity(), "temp file is not made!", Toast.LENGTH_SHORT).show();
            }
        } else {
            dir = file.getAbsolutePath();
            SLog.d("Teams-Log", TAG, "tempPath:" + dir);
        }
        return dir;
    }

    /**
     * Returns true only when granted. When denied, it either shows the explanation dialog (whose
     * button then requests) or requests directly, and returns false in both cases so the caller
     * does not open the file yet.
     */
    private boolean hasPermission(Activity activity) {
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int grant = ActivityCompat.checkSelfPermission(activity, permission);
        if (grant == PackageManager.PERMISSION_GRANTED) {
            SLog.d("Teams-Log", TAG, "PERMISSION_GRANTED");
            return true;
        } else {
            SLog.d("Teams-Log", TAG, "PERMISSION_DENIED");
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                showPermissionExplain(activity, permission);
            } else {
                requestPermission(permission);
            }
            return false;
        }
    }

    private void showPermissionExplain(Activity activity, final String permission) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("permission explain")
                .setMessage("open file need store permissions!");
        builder.setPositiveButton("grant", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                requestPermission(permission);
            }
        });
        builder.show();
    }

    private void requestPermission(String permission) {
        SLog.d("Teams-Log", TAG, "requestPermission start");
        // Uses the fragment's own requestPermissions, so the answer arrives in this fragment's
        // onRequestPermissionsResult with code 100.
        requestPermissions(new String[]{permission}, REQUEST_WRITE_PERMISSION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_WRITE_PERMISSION) {
            // Only one permission is requested, so only the first result is read; an empty array,
            // as for an interrupted request, counts as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                SLog.d("Teams-Log", TAG, "request permission result: granted");
                openFile();
            } else {
                SLog.d("Teams-Log", TAG, "request permission result: denied");
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the reader when the fragment is destroyed, if one was created.
        if (readerView != null) {
            readerView.onStop();
        }
    }

    @Override
    public void onCallBackAction(Integer integer, Object o, Object o1) {
        // Every reader callback is logged; a toast is shown only for the action code 5011.
        SLog.d("Teams-Log", TAG, "onCallBackAction(" + integer + ", " + o + ", " + o1 + ")");
        if (integer == 5011) {
            Activity activity = getActivity();
            if (activity != null) {
                Toast.makeText(activity, "需要QQ浏览器支持！", Toast.LENGTH_SHORT).show();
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
