/*
 * Forwards platform results to the Unity scene: each method passes one string to UnitySendMessage,
 * addressed to a fixed game object and to a method named after the result.
 */
package com.welsalia.gat.android;

import com.unity3d.player.UnityPlayer;

/** Hands the platform's answers to the Unity game object that listens for them. */
public class LeDouUnityBroadcaster
{
    /**
     * UnitySendMessage finds its target by this name, so a game object with exactly this name must
     * exist in the running scene.
     */
    private static final String GAME_OBJECT = "PlatformSDK";

    public void OnInitResult(String message)
    {
        UnityPlayer.UnitySendMessage(GAME_OBJECT, "OnInitResult", message);
    }

    public void OnLoginResult(String message)
    {
        UnityPlayer.UnitySendMessage(GAME_OBJECT, "OnLoginResult", message);
    }

    public void OnLogoutResult()
    {
        // A logout has no payload, so an empty string is sent as the argument.
        UnityPlayer.UnitySendMessage(GAME_OBJECT, "OnLogoutResult", "");
    }

    public void OnPayResult(String message)
    {
        UnityPlayer.UnitySendMessage(GAME_OBJECT, "OnPayResult", message);
    }

    public void OnExitGameByGameUI(String message)
    {
        UnityPlayer.UnitySendMessage(GAME_OBJECT, "OnExitGameByGameUI", message);
    }

    public void BroadcastExtraEvent(String eventName, String data)
    {
        // The event name becomes the called method's name, so the game object needs a method with
        // exactly that name.
        UnityPlayer.UnitySendMessage(GAME_OBJECT, eventName, data);
    }
}
