/*
 * Process-wide singleton that sends one keyword to a set of searchable modules and relays their
 * results to registered CloudSearchListeners. setupSearch must come first: it installs the
 * modules, calls each one's onInit with this manager and arms a latch with one count per module.
 * search runs every module's search in turn on a background HandlerThread, and each module reports
 * back through onModuleSearchComplete, which notifies listeners and counts down; when the count
 * reaches zero, onAllModulesSearchComplete is sent. A null currentKeyword marks a cancelled or
 * shut-down search and changes how results are delivered.
 */
package cn.rongcloud.searchx.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 搜索中心
 */
public class CloudSearchManager {

    /**
     * Created lazily on the first getInstance call and then kept for the life of the process.
     */
    private static CloudSearchManager searchManager;

    private CloudSearchManager() {

    }

    /**
     * Static and copy-on-write, so listeners added or removed during a dispatch loop do not
     * disturb that loop.
     */
    private static final List<CloudSearchListener> searchListenerList = new CopyOnWriteArrayList<>();

    /**
     * 可搜索的模块集合
     */
    private List<CloudSearchableModule> searchableModules;

    /**
     * workHandler runs module searches on the "searchManager" thread; handler is bound to the
     * looper of whichever thread first calls getInstance, so that thread must have a Looper.
     */
    private Handler workHandler;
    private Handler handler;
    HandlerThread handlerThread;

    /**
     * Used as a counter of modules still to report: each report counts down once, and a count of 0
     * triggers the all-complete callback.
     */
    private CountDownLatch countDownLatch;

    private String currentKeyword;

    /**
     * Stamped with the current time on each setupSearch and exposed through getAttachTag; it is 0
     * until setupSearch runs.
     */
    private long tag;

    private void init() {
        handlerThread = new HandlerThread("searchManager");
        handlerThread.start();
        workHandler = new Handler(handlerThread.getLooper());
        handler = new Handler();
        searchableModules = new CopyOnWriteArrayList<>();
    }

    /**
     * 获取单实例
     *
     * @return 搜索管理者
     */
    public static synchronized CloudSearchManager getInstance() {
        // The method is synchronized, so concurrent first callers still create and init exactly
        // one instance.
        if (null == searchManager) {
            searchManager = new CloudSearchManager();
            searchManager.init();
        }
        return searchManager;
    }

    /**
     * 绑定一个可搜索的模块
     */
    public void setupSearch(Context context, CloudSearchableModule searchableModule) {
        List<CloudSearchableModule> modules = new ArrayList<>(1);
        modules.add(searchableModule);
        setupSearch(context, modules);
    }

    /**
     * 绑定一组可搜索的模块
     *
     * @param context          context
     * @param searchableModule 可搜索的模块
     */
    public void setupSearch(Context context, List<CloudSearchableModule> searchableModule) {
        // Rejects a null context or a null or empty module list with IllegalArgumentException, so
        // the latch below always starts above zero.
        if (context == null || searchableModule == null || searchableModule.isEmpty()) {
            throw new IllegalArgumentException("all args must not be null");
        }

        tag = System.currentTimeMillis();
        // There is one count per module. search() rearms the latch for every new search.
        countDownLatch = new CountDownLatch(searchableModule.size());
        // The module list is replaced, not added to, so each setup call defines the whole module
        // set.
        searchableModules.clear();
        searchableModules.addAll(searchableModule);
        for (CloudSearchableModule module : searchableModule) {
            module.onInit(this, context);
        }
    }

    /**
     * 添加回调监听
     * @param listener 搜索中心监听
     */
    public void addSearchListener(CloudSearchListener listener) {
        // Duplicate listeners are skipped; null is not filtered here, but every dispatch loop
        // skips null entries.
        if (searchListenerList != null && !searchListenerList.contains(listener)) {
            searchListenerList.add(listener);
        }
    }

    /**
     * 删除回调监听
     */
    public void removeSearchListener(CloudSearchListener listener) {
        // 去除listener
        if (searchListenerList != null && null != listener && searchListenerList.contains(listener)) {
            searchListenerList.remove(listener);
        }
    }

    /**
     * 重置搜索
     */
    public void shutdownSearch() {
        // Clearing the keyword sends any late module results into the null-keyword branch, then
        // all listeners are dropped and every module is deinitialized and removed.
        currentKeyword = null;
        // 清空监听
        if (searchListenerList != null) {
            searchListenerList.clear();
        }
        // 销毁所有模块
        for (CloudSearchableModule searchableModule : searchableModules) {
            searchableModule.onDeInit();
        }
        searchableModules.clear();
    }

    /**
     * 获取所有搜索模块
     *
     * @return list of {@link CloudSearchableModule}
     */
    public List<CloudSearchableModule> getSearchableModules() {
        // Returns the live internal list, so callers see later setup and shutdown changes.
        return searchableModules;
    }

    /**
     * 获取前几个优先级高的搜索模块
     *
     * @param limit 返回模块数的上限
     * @return 前 limit 个搜索模块
     */
    public List<CloudSearchableModule> getTopPriorityModules(int limit) {
        // Takes the first limit modules in setup order; e.g. limit 3 with 2 modules gives 2, and a
        // limit of 0 or less gives an empty list.
        List<CloudSearchableModule> searchableModulesTag = new ArrayList<>();
        if (searchableModules != null) {
            for (int i = 0; i < limit && i < searchableModules.size(); i++) {
                searchableModulesTag.add(searchableModules.get(i));
            }
        }
        return searchableModulesTag;
    }

    /**
     * 在指定模块中搜索
     *
     * @param searchableModule 指定模块
     * @param keyword          关键字
     */
    public void searchByModule(CloudSearchableModule searchableModule, String keyword) {
        // Runs one module on the caller's thread and does not rearm the latch, so its report
        // counts against the latch left by the last setup or search.
        currentKeyword = keyword;
        searchableModule.search(keyword);
    }

    /**
     * Enter or change search keyword to trigger search action
     *
     * @param keyword
     */
    public void search(final String keyword) {
        currentKeyword = keyword;
        // The latch is rearmed for each search; with 3 modules the all-complete callback fires on
        // the third report.
        countDownLatch = new CountDownLatch(searchableModules.size());
        // Modules are searched one after another on the work thread, in list order.
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                for (CloudSearchableModule batch : searchableModules) {
                    batch.search(keyword);
                }
            }
        });
    }

    /**
     * 退出搜索、取消搜索
     */
    public void cancelSearch() {
        // With the keyword cleared, results still in flight are passed to listeners but never lead
        // to an all-complete callback.
        currentKeyword = null;
        for (CloudSearchableModule searchableModule : searchableModules) {
            searchableModule.cancelSearch();
        }
    }

    /**
     * On search module finished and get search result
     *
     * @param searchResult
     */
    public void onModuleSearchComplete(final CloudSearchableModule module, final String keyword, final List<?> searchResult) {
        // Reports from different threads are handled one at a time under the class lock.
        synchronized (CloudSearchManager.class) {
            // After a cancel or shutdown, listeners are called on the reporting thread and the
            // latch is counted down, but the all-complete check is skipped.
            if (currentKeyword == null) {
                if (searchListenerList != null) {
                    for (CloudSearchListener listener : searchListenerList) {
                        if (listener != null) {
                            listener.onModuleSearchComplete(module, keyword, searchResult);
                        }
                    }
                }
                countDownLatch.countDown();
                return;
            }

            Looper looper = Looper.myLooper();
            // 如果不在主线程中，会在主线程中回调结果
            if (Looper.getMainLooper() != looper) {
                // Listeners are called on the handler's thread; the countdown and the zero check
                // happen inside the posted task, after that module's listeners have run.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (searchListenerList != null) {
                            for (CloudSearchListener listener : searchListenerList) {
                                if (listener != null) {
                                    listener.onModuleSearchComplete(module, keyword, searchResult);
                                }
                            }
                        }
                        countDownLatch.countDown();
                        if(countDownLatch.getCount() == 0){
                            onAllModuleSearchComplete(keyword);
                        }
                    }
                });
            } else {
                if (searchListenerList != null) {
                    for (CloudSearchListener listener : searchListenerList) {
                        if (listener != null) {
                            listener.onModuleSearchComplete(module, keyword, searchResult);
                        }
                    }
                }
                countDownLatch.countDown();
            }

            // This check runs for the main-thread branch; the posted task does its own check.
            if(Looper.getMainLooper() == looper && countDownLatch.getCount() == 0){
                onAllModuleSearchComplete(keyword);
            }
        }
    }

    /**
     * All search module done with their search action
     *
     * @param keyword 搜索的关键字
     */
    public void onAllModuleSearchComplete(String keyword) {
        // Runs on whichever thread reached a count of 0.
        if (searchListenerList != null) {
            for (CloudSearchListener listener : searchListenerList) {
                if (listener != null) {
                    listener.onAllModulesSearchComplete(keyword);
                }
            }
        }
    }

    /**
     * Relays the request to every listener on the caller's thread; the manager keeps no state for
     * sub-searches.
     */
    public void startSubSearch(CloudSearchableModule currentModule, CloudSearchableModule subSearchableModule, String keyword) {
        if (searchListenerList != null) {
            for (CloudSearchListener listener : searchListenerList) {
                if (listener != null) {
                    listener.onStartSubSearch(currentModule, subSearchableModule, keyword);
                }
            }
        }
    }

    /**
     * On module search result update after search start
     */
    public void onSearchResultUpdate(CloudSearchableModule searchableModule) {
        // Lets a module tell listeners its results changed after its search completed; it does not
        // touch the latch.
        if (searchListenerList != null) {
            for (CloudSearchListener listener : searchListenerList) {
                if (listener != null) {
                    listener.onModuleSearchResultUpdate(searchableModule);
                }
            }
        }
    }

    /**
     * Relays the removal of one result item to every listener on the caller's thread.
     */
    public void onSearchResultItemRemoved(CloudSearchableModule searchableModule, Object searchResultItem) {
        if (searchListenerList != null) {
            for (CloudSearchListener listener : searchListenerList) {
                if (listener != null) {
                    listener.onModuleSearchResultRemoved(searchableModule, searchResultItem);
                }
            }
        }
    }

    public long getAttachTag() {
        return tag;
    }

}
