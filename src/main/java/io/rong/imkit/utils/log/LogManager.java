/*
 * Collects diagnostic material (app log folders, VPN SDK files, preference dumps, logcat
 * snapshots) into timestamped zip files under the app's external files directories, and uploads
 * them to the RCE server's client-log endpoint. A single shared instance is set up by init, which
 * stores the TaskDispatcher and registers a message router. When a matching UpdateStatusMessage
 * command arrives, a worker thread gathers the requested files, zips them together if there is
 * more than one, and sends the result through uploadLog. Each export method creates its target
 * with createFile and fills it through exportZipFile or ZipUtils. init must run before uploadLog;
 * until then uploads report TASK_DISPATCHER_NULL.
 */
package io.rong.imkit.utils.log;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import cn.rongcloud.BaseApplication;
import cn.rongcloud.cache.ShareData;
import cn.rongcloud.cache.TeamsShareDataManager;
import cn.rongcloud.common.application.MultiDexApp;
import cn.rongcloud.common.manager.ServerAddressManager;
import cn.rongcloud.common.manager.ThreadManager;
import cn.rongcloud.common.util.TimeUtil;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.utils.GsonUtil;

import com.xuexiang.xutil.file.ZipUtils;

import io.rong.imkit.RceErrorCode;
import io.rong.imkit.message.UpdateStatusMessage;
import io.rong.imkit.rcelib.CacheTask;
import io.rong.imkit.rcelib.IMTask;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imkit.rcelib.TaskDispatcher;
import io.rong.imkit.rcelib.net.ProgressCallback;
import io.rong.imlib.model.Message;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class LogManager {
    private final String TAG="LogManager";
    /**
     * Set only by init; while it is null, uploadLog fails at once without touching the file.
     */
    private TaskDispatcher taskDispatcher;
    /**
     * Evaluated once, when the class is initialised, from the server address known at that moment;
     * a later change of server address does not reach this constant.
     */
    private static final String UPLOAD_ZT_LOG_URL = ServerAddressManager.getInstance().getServerAddress().getRceServer() + "/rce-app/fileApi/upload/clientLog";//上传日志
    public LogManager(){}
    /**
     * Working set for exportAllLogFile. It is cleared at the start of each call so paths from an
     * earlier export are not zipped again, and being a set it drops duplicate paths.
     */
    private Set<String> debugFilesPath = new HashSet<>();
    /**
     * Holder idiom: the shared instance is created the first time getInstance touches this nested
     * class, not when LogManager itself loads.
     */
    private static class INSTANCE{
        @SuppressLint("StaticFieldLeak")
        private static LogManager manager = new LogManager();
    }
    public static LogManager getInstance(){
        return INSTANCE.manager;
    }
    /**
     * Stores the dispatcher for later uploads and registers a router that inspects every received
     * message for remote log-upload commands.
     */
    public void init(TaskDispatcher taskDispatcher){
        this.taskDispatcher = taskDispatcher;
        IMTask.getInstance().addReceiveMessageWrapperRouter(new IMTask.ReceiveMessageWrapperRouter(){
            @Override
            public boolean onReceived(Message message, int left, boolean hasPackage, boolean offline) {
                // The router only schedules work and returns; exporting, zipping and the upload
                // start run on a worker thread instead of the receive callback.
                ThreadManager.getInstance().runOnWorkThread(new Runnable() {
                    @Override
                    public void run() {
                            Object mes = message.getContent();
                            if (mes instanceof UpdateStatusMessage) {
                                UpdateStatusMessage content = (UpdateStatusMessage) message.getContent();
                                // A command is acted on only if four conditions all hold: it is an
                                // APP_CMD, it targets "all" or mobile Android, it was sent after
                                // the last login time, and its operation type is FAVORITES_DELETE.
                                // The login-time check drops commands issued before the current
                                // session.
                                if (content.getCommandType() == UpdateStatusMessage.CommandType.APP_CMD
                                        && (content.getPlatform().equals("all") || (content.getPlatform().equals("mobile") && content.getOs().equals("android")))
                                        && CacheTask.getInstance().getLoginLastTime() < message.getSentTime()
                                        && content.getOperationType() == UpdateStatusMessage.OperationType.FAVORITES_DELETE) {
                                    List<File> uploadFiles = new ArrayList<>();
                                    long version = content.getVersion();
                                    UpdateStatusMessage.CMD cmd = content.getCmd();
                                    // UPLOAD_ZT_LOG always exports the VPN bundle.
                                    // UPLOAD_TEAMS_LOG instead reads its content string to choose
                                    // which logs to export.
                                    if (cmd == UpdateStatusMessage.CMD.UPLOAD_ZT_LOG) {
                                        uploadFiles.add(LogManager.getInstance().exportVpnFile());
                                        Log.e("UPLOAD_ZT_LOG", "上传日志：零信任");
                                    } else if (cmd == UpdateStatusMessage.CMD.UPLOAD_TEAMS_LOG) {
                                        Log.e("UPLOAD_ZT_LOG", "上传日志：Teams");
                                        String cmdContent = content.getContent();
                                        // Content is treated as a comma-separated list, and each
                                        // entry is resolved by getUploadFile. For example, an
                                        // entry equal to UPLOAD_VPN_LOG's content followed by an
                                        // unrecognised entry yields one file, because unmatched
                                        // entries give null and are skipped. Without a comma, the
                                        // whole string is looked up as a single entry.
                                        if (!TextUtils.isEmpty(cmdContent) && cmdContent.contains(",")) {
                                            String[] split = cmdContent.split(",");
                                            for (String s : split) {
                                                File uploadFile = getUploadFile(s);
                                                if (uploadFile != null) uploadFiles.add(uploadFile);
                                            }
                                        } else {
                                            File uploadFile = getUploadFile(cmdContent);
                                            if (uploadFile != null) uploadFiles.add(uploadFile);
                                        }
                                    }
                                    // Nothing is uploaded when no file was gathered. Several files
                                    // are packed into one teamslog zip first; a single file is
                                    // already a zip from its export method and is sent as is.
                                    if(uploadFiles.size()>0){
                                        if(uploadFiles.size()>1){
                                            File fileZip = getLogFileZip();
                                            try {
                                                ZipUtils.zipFiles(uploadFiles,fileZip);
                                                // The message id is sent as the operator and the
                                                // command's content string as the upload type. If
                                                // zipping fails, the exception is printed and no
                                                // upload happens.
                                                uploadLog(fileZip,content.getId(),version,cmd.getCmdContent(),null,null);
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }else{
                                            uploadLog(uploadFiles.get(0),content.getId(),version,cmd.getCmdContent(),null,null);
                                        }
                                    }
                                }
                            }

                    }
                });
                return false;
            }
        });
    }

    /**
     * Maps one command entry to a freshly exported zip. Three of the entries share
     * exportTeamsLogFile and differ only in tag, which is matched against log file names.
     * TextUtils.equals compares null-safely, and an unknown entry returns null.
     */
    private File getUploadFile(String content){
        if (TextUtils.equals(content, UpdateStatusMessage.CmdContent.UPLOAD_VPN_LOG.getContent())) {
            return LogManager.getInstance().exportVpnFile();
        } else if (TextUtils.equals(content, UpdateStatusMessage.CmdContent.UPLOAD_TEAMS_LOG.getContent())) {
            return LogManager.getInstance().exportTeamsLogFile("Teams-Log");
        } else if (TextUtils.equals(content,
                UpdateStatusMessage.CmdContent.UPLOAD_HTTP_LOG.getContent())) {
            return LogManager.getInstance().exportTeamsLogFile("Teams-HttpRequest");
        } else if(TextUtils.equals(content,UpdateStatusMessage.CmdContent.UPLOAD_MEETING_LOG.getContent())){
            return LogManager.getInstance().exportTeamsLogFile("Teams-VideoMeeting");
        }
        return null;
    }
    /**
     * Sends the file with form fields to the dispatcher's HTTP helper as application/zip; the
     * outcome comes back asynchronously through the OkHttp callback below. If the file does not
     * exist, nothing is sent and neither callback method runs.
     */
    public void uploadLog(File file, String operator, long version, String cmd,
                          ProgressCallback progressCallback,
                          SimpleResultCallback<Object> callback){
        if (taskDispatcher == null) {
            if(callback!=null){
                callback.onFail(RceErrorCode.TASK_DISPATCHER_NULL);
            }
            return;
        }
        if(file.exists()){
            Map<String,Object> params = new HashMap<>();
            params.put("file",file);
            params.put("operator",operator);
            params.put("platform","mobile");
            params.put("os","Android");
            params.put("type",cmd);
            params.put("desc","");//本身log文件没带描述
            // The version goes out as text, so 3 is sent as "3".
            params.put("version",""+version);
            taskDispatcher.getHttpClientHelper().uploadFile(file.getName(), UPLOAD_ZT_LOG_URL
                   , params, "application/zip", new Callback() {
                       @Override
                       public void onFailure(Call call, IOException e) {
                           SLog.e("Teams-Log",TAG,cmd+"-日志文件上传失败-"+file.getName()+"-"+e.getMessage());
                           if(callback != null){
                               callback.onFail(RceErrorCode.NETWORK_ERROR);
                           }
                       }

                       @Override
                       public void onResponse(Call call, Response response) throws IOException {
                           SLog.d("Teams-Log",TAG,cmd+"-日志文件上传成功-"+file.getName());
                           // Reached for any HTTP response, so the status code decides between
                           // success and failure.
                           if(response !=null&&callback != null){
                               if(response.isSuccessful()){
                                   // The response body is read fully into a string and passed to
                                   // onSuccess; the callback type is Object, so callers receive
                                   // that raw string.
                                   callback.onSuccess(response.body().string());
                               }else{
                                   callback.onFail(RceErrorCode.NETWORK_ERROR);
                               }
                           }
                           // Closes the response whether or not a callback was given, so the
                           // connection is released in both cases.
                           if(response != null){
                               response.close();
                           }

                       }
                   },progressCallback
           );
        }
    }

    /**
     * 获取Teams应用内部产生的日志
     */
    public File getTeamsAppLogFile(){
        // getExternalFilesDir may return null when external storage is unavailable, which is why
        // exportAllLogFile null-checks the result.
        return MultiDexApp.getContext().getExternalFilesDir("TeamsAppLog");
    }

    /**
     * 获取后台数据的日志
     */
    public File getRLogFile(){
        return MultiDexApp.getContext().getExternalFilesDir("RLog");
    }

    /**
     * 获取日志压缩文件对象
     */
    private File getLogFileZip(){
        //默认文件名为 teamslog_yyyyMMddHHmmss.zip
        return createFile("teamslogZipFile","teamslog_" + TimeUtil.formatTimeSimpleToString(System.currentTimeMillis(),"yyyyMMddHHmmss") + ".zip");
    }
    /**
     *  创建文件对象
     * @param dirName 文件夹名称
     * @param fileName 文件名称
     * @return 对应文件夹下创建的文件
     */
    private File createFile(String dirName,String fileName) {
        // Files go under the app-specific external directory named dirName, and the directory is
        // created on first use.
        File fileDir = MultiDexApp.getContext().getExternalFilesDir(dirName); // 使用应用程序的私有目录作为文件存储目录
        if (fileDir != null && !fileDir.exists()) {
            try {
                fileDir.mkdirs(); // 创建文件夹
            } catch (Exception e) {
                throw  new RuntimeException(e);
            }
        }
        File logFile = new File(fileDir, fileName); // 创建文件
        // An existing file with the same name is returned unchanged instead of being recreated.
        // Two calls within the same second therefore share one target, since names carry a
        // seconds-resolution timestamp.
        if (!logFile.exists()) {
            try {
                logFile.createNewFile(); // 创建新的日志文件
                return logFile;
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return logFile;
    }



    /**
     * Writes a plain-text dump of settings into RCE_SharedPreferences.xml under dirName,
     * overwriting any earlier dump because the FileWriter does not append. Typed ShareData values
     * whose keys end in "_type" come first as JSON, followed by every raw entry of the RceSp and
     * seal_meeting SharedPreferences. Any exception is only logged, and the possibly partial file
     * is still returned.
     */
    private File getCacheFile(String dirName){
        SharedPreferences rceSpPrefs = MultiDexApp.getContext().getSharedPreferences("RceSp", Context.MODE_PRIVATE);
        SharedPreferences prefs = MultiDexApp.getContext().getSharedPreferences("seal_meeting", Context.MODE_PRIVATE);
        File prefsFileRceSp = MultiDexApp.getContext().getExternalFilesDir(dirName);
        Log.d(TAG, "环境变量getCacheFile: prefsPath:" + prefsFileRceSp.getAbsolutePath());
        File outFile = new File(prefsFileRceSp,"RCE_SharedPreferences.xml");
        FileWriter w = null;
        try {
            w = new FileWriter(outFile);
            PrintWriter pw = new PrintWriter(w);
            String[] aRceSp = TeamsShareDataManager.getInstance().getAllKey(ShareData.RCE_SP);
            String[] aCacheManager = TeamsShareDataManager.getInstance().getAllKey(ShareData.SEAL_MEETING);
            if (aRceSp != null) {
                for (String key : aRceSp) {
                    // Only keys ending in "_type" are read through getAnyTypeValue; other
                    // ShareData keys are skipped. Null values are left out.
                    if (key.endsWith("_type")) {
                        Object value = TeamsShareDataManager.getInstance().getAnyTypeValue(key, ShareData.RCE_SP);
                        Log.d(TAG, "环境变量getCacheFile ShareData.RCE_SP: key:" + key);
                        if (value != null) {
                            Log.d(TAG, "环境变量getCacheFile: ShareData.RCE_SP key:" + key + " value:" + GsonUtil.getInstance().objToJson(value));
                            pw.println("[RceSp-CachetTask]" + key + ": " + GsonUtil.getInstance().objToJson(value));
                        }
                    }
                }
            }
            if (aCacheManager != null) {
                for (String key : aCacheManager) {
                    Log.d(TAG, "环境变量getCacheFile ShareData.SEAL_MEETING: key:" + key);
                    if (key.endsWith("_type")) {
                        Object value = TeamsShareDataManager.getInstance().getAnyTypeValue(key, ShareData.SEAL_MEETING);
                        if (value != null) {
                            Log.d(TAG, "环境变量getCacheFile: ShareData.SEAL_MEETING key:" + key + " value:" + GsonUtil.getInstance().objToJson(value));
                            pw.println("[RceSp-CacheManager]" + key + ": " + GsonUtil.getInstance().objToJson(value));
                        }
                    }
                }
            }
            for (Map.Entry<String, ?> entry : rceSpPrefs.getAll().entrySet()) {
                // The prefix marks the source store, so an RceSp entry key=value appears as
                // "[CachetTask]key: value" and a seal_meeting entry as "[CacheManager]key: value".
                pw.println("[CachetTask]"+entry.getKey() + ": " + entry.getValue().toString());
            }
            // 读取seal_meeting中的内容
            for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
                pw.println("[CacheManager]"+entry.getKey() + ": " + entry.getValue().toString());
            }
            // Closing the PrintWriter flushes the buffered lines into the file; without it the
            // dump could stay empty.
            pw.close();
            w.close();
        } catch (Exception e) {
            Log.e(this.getClass().getName(), e.toString());
        }
         return outFile;
    }
    /**
     * 获取在导出的当前日志信息文件对象
     */
    public File exportCurrentLogInfoFile() {
        // Runs logcat with -d, which dumps the current buffer and exits, in threadtime format,
        // writing to the new timestamped file. An exec failure is logged, and the file created
        // beforehand is still returned.
        File logInfoFile = createFile("LogCat","logcat_" + TimeUtil.formatTimeSimpleToString(System.currentTimeMillis(),"yyyyMMddHHmmss") + ".log");
        try {
            Runtime.getRuntime().exec("logcat -d -v threadtime -f " + logInfoFile.getAbsolutePath());
        } catch (IOException e) {
            SLog.e("Teams-Log",TAG,e.toString());
        }
        return logInfoFile;
    }

    /**
     * 导出VPN日志
     */
    public File exportVpnFile(){
        // Builds one zip holding every TeamsAppLog file whose name contains "Teams-Vpn", plus the
        // nested YunShu zip of the sase_sdk directory. An IOException becomes an unchecked
        // RuntimeException that propagates to the caller.
        File vpnFile = createFile("Teams-Vpn","Teams-Vpn-" + TimeUtil.formatTimeSimpleToString(System.currentTimeMillis(),"yyyyMMddHHmmss") + ".zip");
        try {
            List<File> teamsLogFile = getInstance().getFilesByTag("Teams-Vpn");
            File yunShuVpnFile = getInstance().getYunShuVpnFile();
            List<File> files = new ArrayList<>();
            files.addAll(teamsLogFile);//Teams内存Vpn日志
            files.add(yunShuVpnFile);//零信任Vpn日志
            ZipUtils.zipFiles(files,vpnFile);
            return vpnFile;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 导出Teams创建日志
     */
    public File exportTeamsLogFile(String tag){
        // The tag serves both as the output directory and file prefix and as the substring that
        // selects log files. For example, "Teams-HttpRequest" yields
        // Teams-HttpRequest/Teams-HttpRequest-<timestamp>.zip holding all matching files.
        File teamsLogFile = createFile(tag,tag+"-" + TimeUtil.formatTimeSimpleToString(System.currentTimeMillis(),"yyyyMMddHHmmss") + ".zip");
        List<File> files = getInstance().getFilesByTag(tag);
        return exportZipFile(teamsLogFile, files.toArray(new File[files.size()]));
    }
    /**
     * 将需要备份的文件导出到zip文件
     */
    public File exportDBFile(File... files){
        // Packs the given files into db/database_<timestamp>.zip; null or missing entries are
        // skipped by exportZipFile.
        File dbFile = createFile("db","database_" + TimeUtil.formatTimeSimpleToString(System.currentTimeMillis(),"yyyyMMddHHmmss") + ".zip");
        return exportZipFile(dbFile,files);
    }

    /**
     * 递归遍历目录及其所有子目录，获取所有文件的 File 对象
     */
    private void collectAllFiles(File directory, List<File> fileList) {
        // Depth-first walk that adds only non-directory entries, so directories never appear in
        // the list. A directory whose listFiles returns null, for example on an I/O error, is
        // skipped silently.
        if (!directory.exists()||!directory.isDirectory()){
            return;
        }
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    Log.d("FileUtil", "Entering directory: " + file.getName());
                    collectAllFiles(file, fileList);
                } else {
                    fileList.add(file);
                }
            }
        }
    }

    /**
     * 获取应用中sase_sdk目录下所有文件对象（递归遍历所有子目录下的内容）
     */
    public List<File> getAllFilesInSaseSdk() {
        // Unlike the other sources, sase_sdk lives in the internal files directory. A missing path
        // or a plain file there gives an empty list and a warning log instead of an exception.
        List<File> allFiles = new ArrayList<>();
        // 构建目标目录的 File 对象
        File targetDir = new File(BaseApplication.application.getFilesDir(), "sase_sdk");
        if(!targetDir.exists()){
            Log.w(TAG, "sase_sdk directory does not exist: " + targetDir.getAbsolutePath());
            return allFiles;
        }
        if (!targetDir.isDirectory()) {
            Log.w(TAG, "sase_sdk is not a directory: " + targetDir.getAbsolutePath());
            return allFiles;
        }
        collectAllFiles(targetDir, allFiles);
        return allFiles;
    }

    /**
     * Zips every file found anywhere under sase_sdk into vpn/YunShu_Vpn_<timestamp>.zip. With no
     * files, an empty file list is still handed to exportZipFile.
     */
    public File getYunShuVpnFile(){
        File yunSahuVpnFile = createFile("vpn","YunShu_Vpn_" + TimeUtil.formatTimeSimpleToString(System.currentTimeMillis(),"yyyyMMddHHmmss") + ".zip");
        File[] files = getInstance().getAllFilesInSaseSdk().toArray(new File[]{});
        return exportZipFile(yunSahuVpnFile,files);
    }

    public List<File> getFilesByTag(String tag){
        List<File> files = new ArrayList<>();
        File appLogDir = BaseApplication.application.getExternalFilesDir("TeamsAppLog");
        File[] dates = appLogDir == null ? null : appLogDir.listFiles();
        if (dates == null) {
            return files;
        }
        for (File dir:dates){
            File[] listFiles =    dir.listFiles();
            if (listFiles == null) {
                continue;
            }
            for (File f : listFiles){
                if(f.getName().contains(tag)){//按照名称匹配抓取对应的文件
                    files.add(f);
                }
            }
        }
        return files;
    }
    /**
     * 导出全部的日志文件
     */
    public File exportAllLogFile(){
        // Clearing the shared set first keeps entries from a previous export out of this zip.
        debugFilesPath.clear();
        File logFileZip = getLogFileZip();
        String zipFilePath = logFileZip.getPath();
        //导出Sp文件
        File fileSp = getCacheFile("sp");
      if(fileSp != null && fileSp.exists()) {
            debugFilesPath.add(fileSp.getPath());
        }
        // The whole TeamsAppLog and RLog directories are added as single paths, unlike
        // exportTeamsLogFile, which selects individual files by tag.
        File appLogFile = getInstance().getTeamsAppLogFile();
        if(appLogFile != null && appLogFile.exists()) {
            debugFilesPath.add(appLogFile.getPath());
        }
        File rLogFile = getInstance().getRLogFile();
        if(rLogFile != null && rLogFile.exists()) {
            debugFilesPath.add(rLogFile.getPath());
        }
        File yunShuVpnFile = getInstance().getYunShuVpnFile();
        if(yunShuVpnFile != null && yunShuVpnFile.exists()) {
            debugFilesPath.add(yunShuVpnFile.getPath());
        }
        try {
            // The set is copied into a list for ZipUtils, so the order of entries follows set
            // iteration, not the order in which they were added.
            ZipUtils.zipFiles(new ArrayList<>(debugFilesPath),zipFilePath);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return logFileZip;
    }

    /**
     * 将文件列表打入指定的zip包
     */
    public File exportZipFile(File file,File...files){
        // Null entries and paths that do not exist are filtered out before zipping, so callers may
        // pass the results of exports that failed to produce a file. An IOException from zipping
        // is rethrown unchecked.
        try {
            List<String> list = new ArrayList<>();
            for(File downloadFile : files){
                if(downloadFile!=null){
                    if(downloadFile.exists()){
                        list.add(downloadFile.getPath());
                    }
                }
            }
            ZipUtils.zipFiles(list,file.getPath());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return file;
    }
}
