package io.rong.imkit.widget.refresh.preload;

import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * A list adapter whose rows are inflated ahead of time: item layouts named up front (or preloaded by a
 * screen) are inflated once before they are needed and handed out when a row is made.
 */
public abstract class OptimizeListAdapter<T> extends RecyclerView.Adapter<RecyclerViewHolder> {

    /** How many views of one layout are kept ready. */
    private static final int PRELOAD_COUNT = 3;

    private static final InflateHelper INFLATE_HELPER = new InflateHelper();

    public OptimizeListAdapter(ViewGroup parent) {
        this(parent, new int[0]);
    }

    /** Prepares the item layouts of these view types in the parent. */
    public OptimizeListAdapter(ViewGroup parent, int[] viewTypes) {
        if (parent != null && viewTypes != null) {
            for (int viewType : viewTypes) {
                int layoutId = getItemLayoutId(viewType);
                if (layoutId != 0) {
                    INFLATE_HELPER.preload(parent, layoutId);
                }
            }
        }
    }

    public static InflateHelper getInflateHelper() {
        return INFLATE_HELPER;
    }

    protected abstract int getItemLayoutId(int viewType);

    protected abstract void bindData(RecyclerViewHolder holder, int position);

    protected RecyclerViewHolder getViewHolder(ViewGroup parent, int viewType) {
        return new RecyclerViewHolder(inflateView(parent, getItemLayoutId(viewType)));
    }

    /** A view of the layout: a prepared one when there is one, else a new one. */
    protected View inflateView(ViewGroup parent, int layoutId) {
        return INFLATE_HELPER.getView(parent, layoutId);
    }

    @NonNull
    @Override
    public RecyclerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return getViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerViewHolder holder, int position) {
        bindData(holder, position);
    }

    /** Inflates layouts before they are needed and keeps a few views of each. */
    public static class InflateHelper {
        private final SparseArray<Deque<View>> ready = new SparseArray<>();

        /** Makes views of the layout ready in the parent's context. */
        public void preload(ViewGroup parent, int layoutId) {
            if (parent == null || layoutId == 0) {
                return;
            }
            if (ready.get(layoutId) == null) {
                ready.put(layoutId, new ArrayDeque<>());
            }
            fill(parent, layoutId);
            keepWhileAttached(parent, layoutId);
        }

        private void fill(ViewGroup parent, int layoutId) {
            Deque<View> views = ready.get(layoutId);
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            while (views.size() < PRELOAD_COUNT) {
                views.add(inflater.inflate(layoutId, parent, false));
            }
        }

        /** Drops the parent's ready views when it leaves the window and makes them again when it returns. */
        private void keepWhileAttached(final ViewGroup parent, final int layoutId) {
            parent.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    fill(parent, layoutId);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    ready.get(layoutId).removeIf(view -> view.getContext() == parent.getContext());
                }
            });
        }

        /** Without a parent, a view made ready by preload is handed out as it is. */
        public View getView(ViewGroup parent, int layoutId) {
            Deque<View> views = ready.get(layoutId);
            View view = views == null ? null : views.poll();
            if (view != null && view.getParent() == null && (parent == null || view.getContext() == parent.getContext())) {
                return view;
            }
            return LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        }
    }
}
