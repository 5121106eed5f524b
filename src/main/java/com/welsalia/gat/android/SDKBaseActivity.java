/*
 * Declares, on top of the Unity player activity, the calls the game makes on a platform's
 * activity; each platform subclass supplies the bodies. The base class only keeps the activity as
 * its context once it has been created.
 */
package com.welsalia.gat.android;

import android.content.Context;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

/** The calls that the Unity game makes on every platform's activity. */
public abstract class SDKBaseActivity extends UnityPlayerActivity
{
    protected Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Set only after super.onCreate, so mContext is still null for any code that runs before
        // onCreate.
        mContext = this;
    }

    public abstract void InitSDK(String initData);

    public abstract void Login();

    public abstract void CustomLogin(String paramters);

    public abstract boolean SupportSwitchLogin();

    public abstract void SwitchLogin();

    public abstract void Pay(String jsonString);

    public abstract void Logout();

    public abstract void CustomEventFlow(String eventInfo);

    public abstract void Share(String shareInfo);

    public abstract void ShowAccountCenter();
}
