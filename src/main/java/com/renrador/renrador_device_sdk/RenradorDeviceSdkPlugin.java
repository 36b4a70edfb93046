/*
 * Ties the pen bridge to the Flutter engine's lifetime. Attaching initialises the shared app
 * storage and then builds RenradorManage from the binding. Detaching releases the manager and
 * drops the reference.
 */
package com.renrador.renrador_device_sdk;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

/**
 * Creates the pen bridge when the engine attaches the plugin and releases it on detach.
 */
public class RenradorDeviceSdkPlugin implements FlutterPlugin {
    private RenradorManage manage;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        // Storage is initialised first, so it is ready before the manager is built from the
        // binding.
        AppDataUtil.init(binding.getApplicationContext());
        manage = new RenradorManage(binding);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        manage.release();
        manage = null;
    }
}
