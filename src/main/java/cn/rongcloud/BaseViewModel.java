/*
 * Base view model that only hands the Application to AndroidViewModel and adds no state of its
 * own.
 */
package cn.rongcloud;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;

/**
 * Desc: ViewModel基类
 */
public class BaseViewModel extends AndroidViewModel {

    public BaseViewModel(@NonNull Application application) {
        super(application);
    }

}
