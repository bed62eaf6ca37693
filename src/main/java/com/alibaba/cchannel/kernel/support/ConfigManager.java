/*
 * Supplies a Config (device ID, public key, server list) from a cached JSON file, from a signed
 * HTTP GET, or from both merged. loadConfig reads the cache unless forceRemote is set. When that
 * yields nothing, it fetches remotely, merges the remote keys over any cached JSON, writes the
 * result back, and then parses it. If parsing fails, the cache file is deleted so the next call
 * goes remote. SignUtils signs the request parameters with the app key, and the cache file lives
 * in the directory that DynamicLibLoaderUtils.getCachePath returns.
 */
package com.alibaba.cchannel.kernel.support;

import android.content.Context;
import android.util.Log;

import com.alibaba.cchannel.core.support.DownloadManager;
import com.alibaba.cchannel.core.utils.DynamicLibLoaderUtils;
import com.alibaba.cchannel.core.utils.FileUtils;
import com.alibaba.cpush.client.CloudChannelClient;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigManager {
	
	/**
	 * Sent by name as the request's type parameter; loadConfig switches to all whenever no cached
	 * config exists.
	 */
	public static enum ConfigType{
		all,
		server,
		pubkey
	};

	private Context context;

	private int appID;
	private String appKey;
	private byte version;

	private String config_url = "http://manager.channel.aliyun.com/init.html";

	/**
	 * Parsed form of the config JSON, filled from its deviceId, pubkey and servers keys.
	 */
	public static class Config {

		public String deviceID;

		public String publicKey;

		public List<CloudChannelClient.ServerInfo> servers = new ArrayList<CloudChannelClient.ServerInfo>();

		/**
		 * example : "1.host.example:123;3.host.example:123;4.host.example:1234"
		 */
		public void setServerInfo(String config) {
			// Each ';'-separated part is trimmed and split on ':'. Parts with fewer than two
			// fields are skipped, so "a:1;b" adds only a:1. A non-numeric port makes
			// Integer.parseInt throw, and loadConfig treats that as a parse failure.
			if(config != null) {
				String[] servers_arr = config.split(";");
				if(servers_arr.length > 0) {
					for(String server : servers_arr) {
						if(server.trim() == "")
							continue;
						String[] server_arr = server.trim().split(":");
						if(server_arr.length > 1) {
							this.servers.add(new CloudChannelClient.ServerInfo(server_arr[0], Integer.parseInt(server_arr[1])));
						}
					}
				}
			}
		}

	}

	public ConfigManager(Context context, int appID, String appKey, String vipConfigURL, byte version) {
		this.context = context;
		this.appID = appID;
		this.appKey = appKey;
		this.config_url = vipConfigURL;
		this.version = version;
	}

	/**
	 * Synchronized, so two callers can't interleave reading, fetching and rewriting the cache
	 * file.
	 */
	public synchronized Config loadConfig(ConfigType type, boolean forceRemote) {
		String config = null;
		String localConfig = null;
		if(!forceRemote) {
			config = localConfig = this.loadConfigFromLocal();
			// With no usable cache, the requested type is widened to all, so the fetched config
			// can stand on its own.
			if(config == null || config.trim().equals(""))
				type = ConfigType.all;
		}
		if(config == null || config.trim().equals("")) {
			config = this.loadConfigFromRemote(type);
			if(config != null && !config.trim().equals("")) {
				// With forceRemote the cache hasn't been read yet, so it is read here for merging.
				if (localConfig == null) {
					localConfig = this.loadConfigFromLocal();
				}
                if(localConfig != null && !localConfig.trim().equals("")) {
                    try {
				        JSONObject remoteConfig = new JSONObject(config);
				        JSONObject tempLocalConfig = new JSONObject(localConfig);
                        
                        // Remote values overwrite cached ones key by key, and cached keys missing
                        // from the reply stay. For example, cache {deviceId:d, servers:s1} plus
                        // remote {servers:s2} gives {deviceId:d, servers:s2}. If either side isn't
                        // valid JSON, the remote text is kept as is.
                        for (Iterator it = remoteConfig.keys(); it.hasNext();) {
                            String key = it.next().toString();
                            tempLocalConfig.put(key,remoteConfig.get(key));
                        }
                        
                        config = tempLocalConfig.toString();
                       
                    } catch (JSONException e) {
                   }
                }
			    // The merged or plain remote text replaces the cache file; nothing is written when
			    // the remote call returned nothing.
			    this.saveConfig(new ByteArrayInputStream(config.getBytes()));
			}
		}

		if(config == null || config.trim().equals("")) {
			return null;
		}

		// All three keys are required. A missing key or a bad port throws, and the cache file is
		// then deleted so a broken cache isn't read again.
		try {
			JSONObject json = new JSONObject(config);

			Config result = new Config();
			result.deviceID = json.getString("deviceId");
			result.publicKey = json.getString("pubkey");
			result.setServerInfo(json.getString("servers"));
			return result;
		} catch (Exception e) {
			File f = this.getConfigCacheFile();
		    if(f != null && f.canRead()) {
		    	f.delete();
		    }
			return null;
		}
	}

	/**
	 * Returns null when there is no cache directory, the file can't be read, or copying fails;
	 * bytes are decoded with the platform default charset.
	 */
	private String loadConfigFromLocal() {
		String result = null;
		File f = this.getConfigCacheFile();
	    if(f != null && f.canRead()) {
	    	ByteArrayOutputStream bout = new ByteArrayOutputStream();
	    	try {
	    		FileUtils.copyStream(new FileInputStream(f), bout);
	    	} catch (IOException e) {
	    		return result;
	    	}
	    	result = new String(bout.toByteArray());
	    }
	    return result;
	}

	/**
	 * Returns the response body, lines joined by newlines and trimmed. It returns null on a
	 * non-200 status or any exception, and the reader and connection are closed either way.
	 */
	private String loadConfigFromRemote(ConfigType type) {
		Log.d("AliPush", "loadConfig (" + type.name() + ")");
		String result = null;
		HttpURLConnection httpURLConnection = null;
		BufferedReader in = null;
		try {
			Map<String, String> params = new HashMap<String, String>();

			params.put("appId", "" + this.appID);
			params.put("deviceType", "2");
			params.put("type", type.name());
			params.put("version", version + "");
			// Signing adds device fields plus a sign computed over every parameter, so all
			// business parameters must already be in the map here.
			params = SignUtils.generateRequestParameters(this.context, config_url, params, "GET", this.appKey);

			httpURLConnection = DownloadManager.openConnection(config_url, params, "GET");
			if (httpURLConnection != null && httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				StringBuilder stb = new StringBuilder();

				in = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
				String line;
				while ((line = in.readLine())  != null) {
					stb.append(line + "\n");
				}
				result = stb.toString().trim();
			}
		}  catch (Exception e) {
			if(e instanceof ConnectException) {
				Log.e("AliPush", "loadConfigFromRemote failed! " + "(network not available ...)");
			}else {
				Log.e("AliPush", "loadConfigFromRemote failed!", e);
			}
		} finally {
			try {
				if (in != null) in.close();
			} catch (IOException e) {}
			if (httpURLConnection != null) httpURLConnection.disconnect();
		}

		return result;
	}

	/**
	 * Copies the stream over the cache file. Returns false when there is no cache directory or the
	 * copy throws.
	 */
	private boolean saveConfig(InputStream config) {
		File f = this.getConfigCacheFile();
		if(f != null) {
			try {
				FileUtils.copyStream(config, new FileOutputStream(f));
				return true;
			} catch (Exception e) {
				Log.e("AliPush", "saveConfig failed!", e);
			}
		}
		return false;
	}

	/**
	 * Null when getCachePath gives null, and every caller checks for that.
	 */
	private File getConfigCacheFile() {
		File aliyun_push_dir = DynamicLibLoaderUtils.getCachePath(this.context);
        if (null != aliyun_push_dir)
            return new File(aliyun_push_dir.getAbsolutePath() + File.separator + "push.cfg");
        else
            return null;
	}
}
