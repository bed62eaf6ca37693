/*
 * Keeps a process-wide map from an app's uid, as a decimal string, to its appID, packageName and
 * account, and mirrors each entry as an AttachTask in the AttachService that OfflineTaskManager
 * supplies. mappingApp rebuilds the map from the stored attach list, dropping records whose
 * package is no longer installed, then adds or updates the caller's entry and saves a new task.
 * needToAttach reads the same map to decide whether an attach is still needed. The removeApp
 * overloads delete an entry by uid or by package name and remove its stored record by appID; the
 * package-name variant also detaches through the channel client.
 */
package com.alibaba.cchannel.kernel.support;

import android.content.pm.PackageManager;
import android.util.Log;

import com.alibaba.cchannel.kernel.ChannelService;
import com.alibaba.cchannel.kernel.persistence.AttachService;
import com.alibaba.cpush.client.ChannelException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppMappingHelper {
    /**
     * Static, so every instance shares one map; keys are uid+"" and values carry the "appID",
     * "packageName" and "account" keys that mappingApp writes.
     */
    private static Map<String, Map<String, String>> appMapping = new ConcurrentHashMap<>();

    private OfflineTaskManager offlineTaskManager;
    private ChannelService    channelService;

    public AppMappingHelper(ChannelService channelService, OfflineTaskManager offlineTaskManager) {
        this.offlineTaskManager = offlineTaskManager;
        this.channelService = channelService;
    }

    /**
     * Returns false only when the uid already has an entry and either no account is given or the
     * given account equals the stored one. For example, a stored account "a" with account "b"
     * gives true, and a null account with no entry also gives true.
     */
    public boolean needToAttach(int uid,String account){
        boolean needAttach = true;
        Map<String, String> appInfo = appMapping.get(uid+"");
        if(account == null){
            if (appInfo != null) {
                needAttach = false;
            }
        }else{
            if(appInfo == null || !account.equals(appInfo.get("account"))){
                needAttach = true;
            } else {
                needAttach = false;
            }
        }
        return needAttach;
    }

    public void mappingApp(int uid, int appID, String packageName, String account) {
        AttachService attachService = offlineTaskManager.getAttachService();
        List<AttachTask> attachedTasks = attachService.getAttachList();
        if (attachedTasks != null && attachedTasks.size() > 0) {
            for (AttachTask attachTask : attachedTasks) {
                Map<String, String> appInfoMap = new HashMap<>();
                appInfoMap.put("appID", attachTask.getAppId() + "");
                appInfoMap.put("packageName", attachTask.getPackageName());
                appInfoMap.put("account", attachTask.getAccount());

                // A stored record only gets back into the map when its package still resolves;
                // otherwise it is deleted by appID and the uid stays unmapped.
                if (isValidApp(attachTask.getPackageName())) {
                    appMapping.put(attachTask.getUid() + "", appInfoMap);
                } else {
                    //remove attach info when app is uninstalled..
                    attachService.removeByAppId(attachTask.getAppId());
                }
            }
        }

        // Reuses the entry just restored for this uid, so a stored account survives a null
        // account; appID and packageName are always overwritten.
        Map<String, String> appInfoMap = appMapping.get(uid + "");
        if (appInfoMap == null) {
            appInfoMap = new HashMap<String, String>();
        }
        appInfoMap.put("appID", appID + "");
        appInfoMap.put("packageName", packageName);
        if (account != null) {
            appInfoMap.put("account", account);
        }

        appMapping.put(uid + "", appInfoMap);

        AttachTask task = new AttachTask();
        task.setUid(uid);
        task.setAppId(appID);
        task.setPackageName(packageName);
        task.setStatus(0);
        if (account != null) {
            task.setAccount(account);
        }
        // Saved with status 0 on every call, whether or not the uid already had an entry.
        attachService.save(task);
    }

    /**
     * Valid means the name is non-empty and getApplicationInfo resolves it;
     * GET_UNINSTALLED_PACKAGES also lets packages that were uninstalled with their data kept
     * resolve. A NameNotFoundException leaves the result false.
     */
    public boolean isValidApp(String packageName) {
        boolean valid = false;
        if (packageName != null && !"".equals(packageName)) {
            try {
                this.channelService.getHostService().getApplicationContext()
                    .getPackageManager()
                        .getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
                valid = true;
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        return valid;
    }

    /**
     * Removes the map entry, then deletes the stored record for its appID, which Integer.parseInt
     * reads back from the string mappingApp wrote. An unknown uid changes nothing.
     */
    public void removeApp(int uid) {
        Map<String, String> appInfoMap = appMapping.get(uid + "");
        appMapping.remove(uid + "");
        if (appInfoMap != null) {
            offlineTaskManager.getAttachService().removeByAppId(Integer.parseInt(appInfoMap.get("appID")));
        }
    }

    public void removeApp(String packageName) {
        try {
            int appID = -1;
            int uid = -1;
            // Linear scan for the first entry with this package name. The uid key and appID string
            // are parsed back to ints, and uid stays -1 when nothing matches, which skips all
            // removal.
            for (Map.Entry<String, Map<String, String>> entry : appMapping.entrySet()) {
                Map<String, String> packageMaps = entry.getValue();
                if (packageMaps != null && packageName.equals(packageMaps.get("packageName"))) {
                    appID = Integer.parseInt(packageMaps.get("appID"));
                    uid = Integer.parseInt(entry.getKey());
                    break;
                }
            }
            if (uid > -1) {
                appMapping.remove(String.valueOf(uid));
                offlineTaskManager.getAttachService().removeByAppId(appID);
                // The map entry and stored record are already gone before detach runs, so a
                // ChannelException here is only logged.
                try {
                    this.channelService
                        .getChannelClient()
                        .detach(appID);
                } catch (ChannelException e) {
                    Log.e("AliPush", "detach error = ", e);
                }
            }
        } catch (Throwable e) {
            Log.e("AliPush", "detach error = ", e);
        }

    }

    public static Map<String, Map<String, String>> getAppMapping() {
        return appMapping;
    }
}
