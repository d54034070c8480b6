package android.support.v4.preference;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * android.preference screen hosted in an androidx Fragment, so it can be added through the support
 * fragment manager. The framework PreferenceManager keeps the members a fragment needs
 * package-private; they are called by reflection.
 */
public abstract class PreferenceFragment extends Fragment implements PreferenceManager.OnPreferenceTreeClickListener {
    private PreferenceManager mPreferenceManager;
    private PreferenceScreen mPreferenceScreen;
    private ListView mList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Constructor<PreferenceManager> constructor = PreferenceManager.class.getDeclaredConstructor(Activity.class, int.class);
            constructor.setAccessible(true);
            mPreferenceManager = constructor.newInstance(getActivity(), 100);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        callPreferenceManager("setOnPreferenceTreeClickListener", new Class<?>[]{PreferenceManager.OnPreferenceTreeClickListener.class}, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mList = new ListView(getActivity());
        bindPreferences();
        return mList;
    }

    @Override
    public void onDestroyView() {
        mList = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        callPreferenceManager("dispatchActivityDestroy", new Class<?>[0]);
    }

    public void addPreferencesFromResource(int preferencesResId) {
        setPreferenceScreen((PreferenceScreen) callPreferenceManager("inflateFromResource", new Class<?>[]{Context.class, int.class, PreferenceScreen.class}, getActivity(), preferencesResId, mPreferenceScreen));
    }

    public void setPreferenceScreen(PreferenceScreen preferenceScreen) {
        callPreferenceManager("setPreferences", new Class<?>[]{PreferenceScreen.class}, preferenceScreen);
        mPreferenceScreen = preferenceScreen;
        bindPreferences();
    }

    public PreferenceScreen getPreferenceScreen() {
        return mPreferenceScreen;
    }

    public Preference findPreference(CharSequence key) {
        return mPreferenceScreen == null ? null : mPreferenceScreen.findPreference(key);
    }

    /**
     * Returning false lets the clicked preference start its intent.
     */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        return false;
    }

    private void bindPreferences() {
        if (mList != null && mPreferenceScreen != null) {
            mPreferenceScreen.bind(mList);
        }
    }

    private Object callPreferenceManager(String name, Class<?>[] parameterTypes, Object... arguments) {
        try {
            Method method = PreferenceManager.class.getDeclaredMethod(name, parameterTypes);
            method.setAccessible(true);
            return method.invoke(mPreferenceManager, arguments);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
