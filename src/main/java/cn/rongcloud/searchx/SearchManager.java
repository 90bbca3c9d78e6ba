/*
 * Process-wide singleton that runs one search across a set of SearchableModule objects and reports
 * their results to a static listener list. Callers get the instance, call setupSearch to install
 * modules, which also calls each module's onInit, then add listeners and call search. search posts
 * to a worker HandlerThread that calls each module's search on a copy of the list. Modules report
 * back through onModuleSearchComplete, which passes results to every listener and counts down a
 * latch; when it reaches zero, onAllModuleSearchComplete fires. cancelSearch and shutdownSearch
 * clear currentKeyword, and while it is null, reports reach listeners on the calling thread
 * without any all-complete event.
 */
package cn.rongcloud.searchx;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class SearchManager {

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static SearchManager searchManager;
    private List<SearchableModule> searchableModules;
    /**
     * Static and shared by every caller; it is emptied only by shutdownSearch.
     */
    private static final List<SearchListener> searchListenerList = new ArrayList<>();
    /**
     * Runs posted work on the "searchManager" thread; handler below is bound to the looper of
     * whichever thread first called getInstance.
     */
    private Handler workHandler;

    private Handler handler;
    private CountDownLatch countDownLatch;
    private Context mContext;
    private String currentKeyword;
    /**
     * Timestamp of the last setupSearch, returned by getAttachTag; 0 until the first setup.
     */
    private long tag;
    HandlerThread handlerThread;
    private SearchManager() {
    }

    private void init() {
        handlerThread = new HandlerThread("searchManager");
        // The worker thread is started once, with the singleton, and serves every later search.
        handlerThread.start();
        workHandler = new Handler(handlerThread.getLooper());
        handler = new Handler();
        searchableModules = new ArrayList<>();
    }

    /**
     * Synchronized so two threads calling at once cannot create two instances.
     */
    public synchronized static SearchManager getInstance() {
        if (searchManager == null) {
            searchManager = new SearchManager();
            searchManager.init();
        }
        return searchManager;
    }

    public void setupSearch(Context ctx, SearchableModule searchableModule) {
        // Wraps one module in a list of one, so the latch needs a single report.
        List<SearchableModule> modules = new ArrayList<>(1);
        modules.add(searchableModule);
        this.setupSearch(ctx, modules);
    }

    /**
     * Throws IllegalArgumentException for a null context or a null or empty list. The tag is
     * renewed from the clock. The latch is sized to the module count: 3 modules need 3 reports
     * before onAllModuleSearchComplete fires. search() rearms it.
     */
    public void setupSearch(Context ctx, List<SearchableModule> searchableModules) {
        if (ctx == null || searchableModules == null || searchableModules.isEmpty()) {
            throw new IllegalArgumentException("all args must not be null");
        }
        tag = System.currentTimeMillis();
        countDownLatch = new CountDownLatch(searchableModules.size());
        mContext = ctx;
        // The list is swapped under its own lock, the same lock the search runnable holds while
        // copying it.
        synchronized (this.searchableModules) {
            this.searchableModules.clear();
            this.searchableModules.addAll(searchableModules);
        }
        for (SearchableModule searchableModule : searchableModules) {
            // onInit is called on the modules passed in, after the swap.
            searchableModule.onInit(this, ctx);
        }
    }

    public void addSearchListener(SearchListener searchListener) {
        if (searchListenerList != null) {
            if (!searchListenerList.contains(searchListener)) {
                searchListenerList.add(searchListener);
            }
        }
    }

    public void removeSearchListener(SearchListener searchListener) {
        if (searchListenerList != null) {
            // Null and unregistered listeners are ignored.
            if (searchListener != null && searchListenerList.contains(searchListener)) {
                searchListenerList.remove(searchListener);
            }
        }
    }

    public void shutdownSearch() {
        // Cleared first, so any report arriving during shutdown takes the no-keyword path.
        this.currentKeyword = null;
        if (searchListenerList != null) {
            // All listeners are removed, including those added by other screens, because the list
            // is static.
            searchListenerList.clear();
        }
        for (SearchableModule searchableModule : this.searchableModules) {
            searchableModule.onDeInit();
        }
        synchronized (this.searchableModules) {
            this.searchableModules.clear();
        }
    }

    public List<SearchableModule> getSearchableModules() {
        // Returns the live list, not a copy, so callers see later setupSearch and shutdownSearch
        // changes.
        return this.searchableModules;
    }

    public List<SearchableModule> getTopPriorityModules(int priority) {
        List<SearchableModule> list = new ArrayList<>();
        if (this.searchableModules != null) {
            // Takes the first entries in setup order: with 9 modules, priority 3 gives the first
            // 3, priority 20 gives all 9, and 0 or a negative value gives an empty list.
            for (int i = 0; i < priority && i < this.searchableModules.size(); i++) {
                list.add(this.searchableModules.get(i));
            }
        }
        return list;
    }

    public void searchByModule(SearchableModule searchableModule, String keyword) {
        // Runs on the calling thread and leaves the latch alone, so this module's report counts
        // against whatever latch the last search or setup created.
        this.currentKeyword = keyword;
        searchableModule.search(keyword);
    }

    public void search(String keyword) {
        this.currentKeyword = keyword;
        // A new latch per search is sized to the current module count: 9 modules need 9 reports
        // before the all-complete event.
        countDownLatch = new CountDownLatch(searchableModules.size());
        this.workHandler.post(new Runnable() {
            @Override
            public void run() {
                List<SearchableModule> modules;
                synchronized (searchableModules) {
                    // The copy is taken under the lock, so setupSearch or shutdownSearch changing
                    // the list cannot disturb the loop below.
                    modules = new ArrayList<>(searchableModules);
                }
                for (SearchableModule searchableModule : modules) {
                    Log.d("SearchManager", "search:run: " + searchableModule.getCategoryName(mContext));
                    searchableModule.search(keyword);
                }
            }
        });

    }

    public void cancelSearch() {
        this.currentKeyword = null;
        // The keyword is cleared before the modules are cancelled, so late reports take the
        // no-keyword path.
        for (SearchableModule searchableModule : searchableModules) {
            searchableModule.cancelSearch();
        }
    }

    public void onModuleSearchComplete(final SearchableModule searchableModule, final String keyword, final List<?> searchResultList) {
        // Locks on the class object, so reports from different threads are handled one at a time.
        synchronized (SearchManager.class) {
            // With no current keyword, listeners are called on the reporting thread and the latch
            // is counted down, but no all-complete check is made.
            if (this.currentKeyword == null) {
                if (SearchManager.searchListenerList != null) {
                    for (final SearchListener searchListener : SearchManager.searchListenerList) {
                        if (searchListener != null) {
                            searchListener.onModuleSearchComplete(searchableModule, keyword, searchResultList);
                        }
                    }
                }
                countDownLatch.countDown();
                return;
            }
            Looper myLooper = Looper.myLooper();
            // Listeners are always notified on the main thread
            if (Looper.getMainLooper() != myLooper) {
                // Off the main looper, both the listener calls and the count-down move into a
                // runnable on handler. With 3 modules reporting from the worker, the third
                // runnable takes the count from 1 to 0 and fires onAllModuleSearchComplete.
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (SearchManager.searchListenerList != null) {
                            for (final SearchListener searchListener : SearchManager.searchListenerList) {
                                if (searchListener != null) {
                                    searchListener.onModuleSearchComplete(searchableModule, keyword, searchResultList);
                                }
                            }
                        }
                        countDownLatch.countDown();
                        // countDown has no effect once the count is 0, so a report that arrives
                        // after that fires the all-complete event again.
                        if (countDownLatch.getCount() == 0) {
                            onAllModuleSearchComplete(keyword);
                        }
                    }
                });
            } else {
                // On the main looper, listeners are called inline and the count-down happens
                // before returning.
                if (searchListenerList != null) {
                    for (final SearchListener searchListener : SearchManager.searchListenerList) {
                        if (searchListener != null) {
                            searchListener.onModuleSearchComplete(searchableModule, keyword, searchResultList);
                        }
                    }
                }
                countDownLatch.countDown();
                if (countDownLatch.getCount() == 0) {
                    onAllModuleSearchComplete(keyword);
                }
            }
        }
    }

    public void onAllModuleSearchComplete(String keyword) {
        if (searchListenerList != null) {
            for (SearchListener searchListener : searchListenerList) {
                if (searchListener != null) {
                    searchListener.onAllModulesSearchComplete(keyword);
                }
            }
        }
    }

    /**
     * Only passes the sub-search request on to every listener; no module search is started here.
     */
    public void startSubSearch(SearchableModule searchableModule, SearchableModule searchResultItem, String subKeyword) {
        if (searchListenerList != null) {
            for (SearchListener searchListener : searchListenerList) {
                if (searchListener != null) {
                    searchListener.onStartSubSearch(searchableModule, searchResultItem, subKeyword);
                }
            }
        }
    }

    public void onSearchResultUpdate(SearchableModule module) {
        if (searchListenerList != null) {
            for (SearchListener searchListener : searchListenerList) {
                if (searchListener != null) {
                    searchListener.onModuleSearchResultUpdate(module);
                }
            }

        }
    }

    public void onSearchResultItemRemoved(SearchableModule searchableModule, Object removeItem) {
        if (searchListenerList != null) {
            for (SearchListener searchListener : searchListenerList) {
                if (searchListener != null) {
                    searchListener.onModuleSearchResultRemoved(searchableModule, removeItem);
                }
            }

        }
    }

    public long getAttachTag() {
        return tag;
    }

    /**
     * Null before any search and after cancelSearch or shutdownSearch.
     */
    public String getCurrentKeyword() {
        return currentKeyword;
    }
}
