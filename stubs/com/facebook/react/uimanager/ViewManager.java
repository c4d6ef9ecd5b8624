// Stand-in for React Native's ViewManager: the type of what ReactPackage.createViewManagers returns (no UI is rendered here).
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
