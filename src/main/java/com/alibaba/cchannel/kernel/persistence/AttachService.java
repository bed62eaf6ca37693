/*
 * Keeps one attach record per appId (uid, appId, package name, account) as a single JSON array
 * string in a private SharedPreferences file. save and removeByAppId each read the whole array,
 * rebuild it and commit it back, then send an APP_INFO_SYNC broadcast that only holders of
 * ChannelService.CHANNEL_PERMISSION receive, so listeners can mirror the change. An add broadcast
 * carries the whole record as JSON text, while a remove broadcast carries only the appId.
 * getAttachList turns the stored array back into AttachTask objects.
 */
package com.alibaba.cchannel.kernel.persistence;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.alibaba.cchannel.core.utils.JSONUtils;
import com.alibaba.cchannel.kernel.ChannelService;
import com.alibaba.cchannel.kernel.support.AttachTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttachService {
    /**
     * Used both as the preferences file name and as the one key inside it that holds the JSON
     * array text.
     */
    private static final String ATTACH_LIST = "attach_list";
    private Context context;
    
    public AttachService(Context context){
        this.context = context;
    }
    
    /**
     * 保存限定程序的attach信息
     */
    public void save(AttachTask attachInfo) {
        // If the stored text is not valid JSON, the JSONException is logged and nothing is written
        // or broadcast.
        SharedPreferences preferences = context.getSharedPreferences(ATTACH_LIST, Context.MODE_PRIVATE);
        String oldInfo = preferences.getString(ATTACH_LIST, null);
        try {
            List<JSONObject> list = getReadyAttachList(oldInfo);
            // Built separately so the broadcast carries only the new record, not the whole list.
            JSONObject attachJson = toJsonObject(attachInfo);
            String newInfo = new JSONArray(duplicate(list, attachInfo)).toString();
            // commit writes synchronously, so the broadcast below goes out only after the new list
            // is stored.
            preferences.edit().putString(ATTACH_LIST, newInfo).commit();
            //广播新增的应用信息
            syncData(attachJson,"add");
        } catch (JSONException e) {
            Log.e("AliPush", "save", e);
        }
    }
    
    /**
     * 如果已经有相同的appId，则替换原来的信息
     */
    private List<JSONObject> duplicate(List<JSONObject> list, AttachTask attachInfo) throws JSONException {
        // Example: stored appIds [3, 5] with a new appId 5 gives [3, new], with order kept; a new
        // appId 9 gives [3, 5, 9]. Every stored entry with a matching appId is replaced by the new
        // record.
        List<JSONObject> result = new ArrayList<JSONObject>();
        if (list == null || list.size() == 0) {
            //列表中没有数据，直接把新的attachInfo的信息加到result中
            result.add(toJsonObject(attachInfo));
        } else {
            boolean flag = false;
            for (JSONObject jsonObject : list) {
                // appId is stored as a string by toJsonObject; org.json getInt parses a numeric
                // string, and a non-numeric value throws, which aborts the whole save.
                int appId = jsonObject.getInt("appId");
                if (appId == attachInfo.getAppId()) {
                    flag = true;
                    result.add(toJsonObject(attachInfo));
                } else {
                    result.add(jsonObject);
                }
            }
            if (!flag) {
                //如果列表中没有attachInfo信息，则直接添加到新的列表中
                result.add(toJsonObject(attachInfo));
            }
        }
        return result;
    }

    /**
     * 将已保存的attach信息解析为json对象列表
     */
    private List<JSONObject> getReadyAttachList(String attachInfo) throws JSONException {
        List<JSONObject> result = new ArrayList<JSONObject>();
        //列表中已经存在的信息
        if (attachInfo != null) {
            JSONArray jsonArray = new JSONArray(attachInfo);
            for (int i = 0; i < jsonArray.length(); i++) {
                result.add(jsonArray.getJSONObject(i));
            }
        }
        return result;
    }

    /**
     * 将attachInfo转成json对象
     */
    private JSONObject toJsonObject(AttachTask attachInfo) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        // uid and appId are written as strings, so every reader must convert them back to numbers.
        jsonObject.put("uid", "" + attachInfo.getUid());
        jsonObject.put("appId", "" + attachInfo.getAppId());
        jsonObject.put("packageName", attachInfo.getPackageName());
        jsonObject.put("account", attachInfo.getAccount());
        return jsonObject;
    }

    /**
     * 把attach到push消息的信息广播出去
     */    
    private void syncData(JSONObject attachJson,String syncType){
        Intent intent = new Intent();
        intent.setAction("com.alibaba.cchannel.action.APP_INFO_SYNC");
        intent.putExtra("attachJson",attachJson.toString());
        intent.putExtra("syncType",syncType);
        context.sendBroadcast(intent, ChannelService.CHANNEL_PERMISSION);
    }
    
    /**
     * 得到当前偏好文件中attach信息
     */
    public List<AttachTask> getAttachList() {
        // Never returns null. On a parse error, the entries converted before the failure are still
        // returned.
        String attachInfo = context.getSharedPreferences(ATTACH_LIST,Context.MODE_PRIVATE).getString(ATTACH_LIST,null);
        List<AttachTask> result = new ArrayList<AttachTask>();
        try {
            JSONArray array = null;
            if (attachInfo != null) {
                array = new JSONArray(attachInfo);
            }
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject c = array.getJSONObject(i);
                    AttachTask val = convert(c); 
                    result.add(val);
                }
            }
        } catch (JSONException e) {
            Log.e("AliPush", "getAttachList", e);
        }
        return result;
    }

    private AttachTask convert(JSONObject c) throws JSONException {
        AttachTask val = new AttachTask();
        // Missing fields fall back to -1 for numbers and null for strings, as passed here.
        val.setUid(JSONUtils.getInt(c, "uid", -1));
        val.setAppId(JSONUtils.getInt(c, "appId", -1));
        val.setPackageName(JSONUtils.getString(c, "packageName", null));
        val.setAccount(JSONUtils.getString(c, "account", null));
        return val;
    }

    /**
     * 根据appId进行删除
     */
    public void removeByAppId(int appId){
        SharedPreferences preferences = context.getSharedPreferences(ATTACH_LIST, Context.MODE_PRIVATE);
        String attachInfo = preferences.getString(ATTACH_LIST,null);
        JSONArray array = null;
        try {
            if (attachInfo != null) {
                array = new JSONArray(attachInfo);
            }
            // Keeps every entry whose appId differs. The list is rewritten and the remove
            // broadcast is sent even when nothing matched, and "[]" is written when nothing was
            // stored.
            List<JSONObject> result = new ArrayList<JSONObject>();
            if(array != null){
                for (int i = 0; i < array.length(); i++) {
                    JSONObject c = array.getJSONObject(i);
                    int aId = JSONUtils.getInt(c, "appId", -1);
                    if(appId != aId){
                        result.add(c);
                    }
                }
            }
            String newInfo = new JSONArray(result).toString();
            preferences.edit().putString(ATTACH_LIST, newInfo).commit();
            syncData(appId);
        } catch (JSONException e) {
            Log.e("AliPush", "removeByAppId", e);
        }
    }

    private void syncData(int appId) {
        Intent intent = new Intent();
        intent.setAction("com.alibaba.cchannel.action.APP_INFO_SYNC");
        // The appId is sent as an int extra, unlike the add broadcast, which sends the record as
        // JSON text.
        intent.putExtra("appId",appId);
        intent.putExtra("syncType","remove");
        context.sendBroadcast(intent, ChannelService.CHANNEL_PERMISSION);
    }

}
