/*
 * Wraps a ServerCallback so every event is passed on to it, and so replies to connect, reconnect,
 * attach, detach and inner requests are also stored in a shared map keyed by their sequenceID. A
 * map entry that holds an InternalCloudChannelClient.MessagePacketLock stands for a request still
 * waiting for its reply. When the matching reply arrives, it takes the lock's place in the map and
 * the lock is counted down, so the waiting side can wake and read the reply. An unknown-session
 * event releases every waiting lock at once and empties the map. When the wrapped callback is
 * null, every method does nothing, including the map bookkeeping.
 */
package com.alibaba.cchannel.kernel;

import com.alibaba.cpush.client.ServerCallback;
import com.alibaba.cpush.codec.AbstractMessage;
import com.alibaba.cpush.codec.AttachACK;
import com.alibaba.cpush.codec.ConnectACK;
import com.alibaba.cpush.codec.DetachACK;
import com.alibaba.cpush.codec.InnerResponse;
import com.alibaba.cpush.codec.MessagePacket;
import com.alibaba.cpush.codec.PingRequest;
import com.alibaba.cpush.codec.PingRequestACK;
import com.alibaba.cpush.codec.Push;
import com.alibaba.cpush.codec.ReconnectACK;
import com.alibaba.cpush.codec.UnknownSession;
import com.alibaba.cpush.codec.exception.InvalidDataPacket;

import java.util.Map;

/**
 * 添加消息序号和返回的消息的映射关系
 */
class ServerCallbackResponseWrapper implements ServerCallback {
    private ServerCallback callback;
    /**
     * Shared by reference with whoever registers the locks; the wrapper writes into it and never
     * copies it.
     */
    private Map<Integer, MessagePacket> responseMapping;
    
    public ServerCallbackResponseWrapper(ServerCallback callback,Map<Integer,MessagePacket> responseMapping){
        this.callback = callback;
        this.responseMapping = responseMapping;
    }

    public void onChannelOpening() {
        if(callback != null) {
            callback.onChannelOpening();
        }
    }

    public void onChannelOpened() {
        if(callback != null) {
            callback.onChannelOpened();
        }
    }

    public void onChannelBroken() {
        if(callback != null) {
            callback.onChannelBroken();
        }
    }

    public void onSocketTimeout() {
        if(callback != null) {
            callback.onSocketTimeout();
        }
    }

    public void onChannelOpenFailed(Exception e) {
        if(callback != null) {
            callback.onChannelOpenFailed(e);
        }
    }

    public void onPing(PingRequest request) {
        if(callback != null) {
            callback.onPing(request);
        }
    }

    public void onPingResponse(PingRequestACK response) {
        if(callback != null) {
            callback.onPingResponse(response);
        }
    }

    public void onPush(Push message) {
        if(callback != null) {
            callback.onPush(message);
        }
    }

    public void onUnknownSession(UnknownSession response) {
        if(callback != null) {
            // Releases every request still waiting, since no reply will come for a session the
            // server does not know; without this those waiters would stay blocked.
            for(Map.Entry<Integer, MessagePacket> e:responseMapping.entrySet()){
                MessagePacket messagePacket = e.getValue();
                if(messagePacket instanceof InternalCloudChannelClient.MessagePacketLock){
                    notifyMessageLock(messagePacket);
                }
            }
            // Cleared after the releases so that replies arriving later do not meet stale locks or
            // old responses.
            responseMapping.clear();
            callback.onUnknownSession(response);
        }
    }

    public void onInvalidDataPacket(InvalidDataPacket invalidDataPacket) {
        if(callback != null) {
            callback.onInvalidDataPacket(invalidDataPacket);
        }
    }

    public void onConnect(ConnectACK response) {
        if(callback != null) {
            if(responseMapping != null) {
                // The response goes into the map before the delegate is told, and likewise in the
                // four handlers below.
                processResponse(response);
            }
            callback.onConnect(response);
        }
    }

    public void onReconnect(ReconnectACK response) {
        if(callback != null) {
            if(responseMapping != null) {
                processResponse(response);
            }
            callback.onReconnect(response);
        }
    }

    public void onAttach(AttachACK response) {
        if(callback != null) {
            if(responseMapping != null) {
                processResponse(response);
            }
            callback.onAttach(response);
        }
    }

    public void onDetach(DetachACK response) {
        if(callback != null) {
            if(responseMapping != null) {
                processResponse(response);
            }
            callback.onDetach(response);
        }
    }

    public void onInnerResponse(InnerResponse response) {
        if(callback != null) {
            if(responseMapping != null) {
                processResponse(response);
            }
            callback.onInnerResponse(response);
        }
    }

    /**
     * Example: sequenceID 7 maps to a lock; put swaps in the response and returns the lock, which
     * is then counted down, so the woken waiter already finds the response under 7. If nothing was
     * mapped to 7, put returns null, nothing is notified, and the response simply stays in the
     * map.
     */
    private void processResponse(AbstractMessage response) {
        int sequenceID = response.sequenceID;
        MessagePacket messagePacket = responseMapping.put(sequenceID, response);
        notifyMessageLock(messagePacket);
    }

    private void notifyMessageLock(MessagePacket messagePacket) {
        // instanceof is false for null, so a missing or already replaced entry is ignored here.
        if(messagePacket instanceof InternalCloudChannelClient.MessagePacketLock){
            ((InternalCloudChannelClient.MessagePacketLock)messagePacket).countDown(false);
        }
    }
}
