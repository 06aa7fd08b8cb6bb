/*
 * Keeps one process-wide StatisticGatherer that runs a message server on the socket name
 * "FunctionStatistic" and passes each parsed Statistics.Record to the current listener. The first
 * getInstance call creates and starts the server; later calls only replace the listener. If
 * starting fails, nothing is stored and null is returned, so the next call tries again.
 */
package com.ralvivan;

import com.ralvivan.support.util.SenterLog;

import java.io.IOException;

public class StatisticGatherer
{
    private static final String TAG = "GatherStubInApp";
    static final String STATISTIC_SOCKET_NAME = "FunctionStatistic";
    private static StatisticGatherer INSTANCE;

    public static final synchronized StatisticGatherer getInstance(final StatisticListener pStatisticListener)
    {
        if(null == INSTANCE)
        {
            StatisticGatherer newInstance = new StatisticGatherer();
            newInstance.setListener(pStatisticListener);
            if (newInstance.startServer())
            {
                INSTANCE = newInstance;
            }
        }
        else
        {
            INSTANCE.setListener(pStatisticListener);
        }
        return INSTANCE;
    }

    private StatisticGatherer()
    {
    }

    private boolean startServer()
    {
        if(null != this.server)
        {
            throw new IllegalStateException();
        }

        SenterLog.logError(TAG, "serverThread in");
        this.server = new Messaging.MessageServer(STATISTIC_SOCKET_NAME)
        {
            @Override
            protected void onMessage(Integer clientId, byte[] message)
            {
                StatisticListener listener = StatisticGatherer.this.listener;
                if(null != listener)
                {
                    // With no listener set, messages are not parsed at all; those that parse to
                    // null are dropped.
                    final Statistics.Record record = Statistics.Record.parse(message);
                    if(null != record) listener.onStatistic(record);
                }
            }
        };
        try
        {
            this.server.start();
           SenterLog.logError(TAG, "start ok");
            return true;
        }
        catch (IOException e)
        {
            e.printStackTrace();
           SenterLog.logError(TAG, "start faile");
            return false;
        }
    }

    private void setListener(final StatisticListener pStatisticListener)
    {
        this.listener = pStatisticListener;
    }

    Messaging.MessageServer server;
    /**
     * Volatile so a listener replaced by getInstance is seen by whichever thread calls onMessage.
     */
    volatile StatisticListener listener;

    /**
     * Leaves INSTANCE set, so later getInstance calls return this stopped instance and only
     * replace its listener.
     */
    public void stop()
    {
        this.server.stop();
    }

    public static abstract class StatisticListener
    {
        public abstract void onStatistic(final Statistics.Record pRecord);
    }
}
