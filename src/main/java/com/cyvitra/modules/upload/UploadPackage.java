package com.cyvitra.modules.upload;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers the app's native modules with React Native, which asks this package for them.
 */
public class UploadPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        // Each call builds a new UploadModule bound to the given context, and it is the only
        // module this package offers.
        modules.add(new UploadModule(reactContext));
        return modules;
    }
}
