package com.meltatra.im.server.redirect;

import com.meltatra.im.server.Log;
import com.meltatra.im.server.ServerConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * Utility class to provide a <i>Single</i> point of access to find a host's liveness
 *
 * @see #hostAlive
 *
 */
public class HostHealthChecker implements HostAvailabilityListener, Constants {
    private Map hostInfoMap = new HashMap();
    private Map hostStatusMap = new HashMap();

    /**
     * Shared by the static hostAlive. It is created at class load, which is when ServerConfig is
     * read.
     */
    private static HostHealthChecker instance = new HostHealthChecker();

    private HistoryList userOneMinuteList;
    private HistoryList serverOneMinuteList;
    private int maxCount = 10;

    private Map hostStatusCheckerMap = null;

    public HostHealthChecker() {
        init();
        hostStatusCheckerMap = new HashMap();
    }

    private void init() {
        ServerConfig sc = ServerConfig.getServerConfig();
        // Without configuration: 60 s user and server windows and a limit of 10.
        if( null == sc) {
            long userReconnectTime = 1*60*1000;
            long serverReconnectTime = 1*60*1000;
            userOneMinuteList = new HistoryList(userReconnectTime);
            serverOneMinuteList = new HistoryList( serverReconnectTime);
            maxCount = 10;
            return;
        }

        // get the value of server history reconnect time steps, defaults to 1 minute
        long userReconnectTime = 
            sc.getIntegerValue("iim_server.redirect.user.pollfrequency",
                               60)*1000L;
        // get the value of host history reconnect time steps, defaults to 1 minute
        long serverReconnectTime =
            sc.getIntegerValue("iim_server.redirect.server.pollfrequency",
                               60)*1000L;
        // Poll frequencies are in seconds; 60 becomes 60000 ms. A value of 0 or less makes
        // HistoryList throw IllegalArgumentException.
        userOneMinuteList = new HistoryList(userReconnectTime);
        serverOneMinuteList = new HistoryList( serverReconnectTime);
        // get the  maximum number of connection to the server allowed within the server host reconnect timesteps
        maxCount =
            sc.getIntegerValue("iim_server.redirect.server.pollcount",
                               10);
    }

    /**
     * Tests, if the <code> host </code> is alive in the context of user <code> uid </code>
     * @param host the host to be checked
     * @param uid the user for who we are checking the host's availabilty, may be <code> null </code>
     * @return true, if the host is alive, false otherwise
     */
    public static boolean hostAlive(String host, String uid) {
        if( null == host) throw new IllegalArgumentException("host == null");
        // Trimmed so that " host" and "host" share one HostInfo and one status.
        host = host.trim();
        return instance.hostAliveImpl( host, uid);
    }

    private boolean hostAliveImpl(String host, String uid) {
        // check if the user has already been checked
        boolean hint = false;

        if( Log.dbgon()) {
            Log.debug("hostAliveImpl : host - " + host + " , uid - " + uid);
        }

        if( null != uid) {
            // Taking the user out of the window sets hint. A repeat request from the same user
            // within the window therefore forces a real probe. The user is re-added only if the
            // host is judged alive.
            hint = (null != userOneMinuteList.remove(uid));
            if( Log.dbgon()) {
                Log.debug("hostAliveImpl : user hint : " + hint);
            }
        }

        HostInfo hostinfo = getHostInfo(host);

        boolean statusCheckInProgress = false;
        // synchronized over the entire status checking
        synchronized(this) {
            // Read under the same lock hostAvailable uses to write statuses.
            String status = getStatus( hostinfo);

            if( Log.dbgon()) {
                Log.debug("hostAliveImpl : host " + host + " , status : " + status);
            }
            if( null == status) {
                // host status not known yet
                if( Log.dbgon()) {
                    Log.debug("hostAliveImpl : unknown status , so setting hint == true : host " + host);
                }
                hint = true;
            } else if( status.equals("HOST_UNAVAILABLE")) {
                Log.info("hostAliveImpl : UNAVAILABLE : host " + host);
                // Answers false with no probe. The status changes only when the availability
                // monitor reports the host back.
                return false;
            } else if( status.equals("HOST_STATUS_CHECK_IN_PROGRESS")) {
                if( Log.dbgon()) {
                    Log.debug("hostAliveImpl : status check in progress : host " + host);
                }
                // Another caller's probe is running; this call joins it instead of starting a
                // second one.
                statusCheckInProgress = true;
            }
        }

        // When hint, serverFrequentRedirection and statusCheckInProgress are all false, the ||
        // below short-circuits and the host counts as alive without a probe. Otherwise
        // findIfServerAlive decides.
        boolean serverFrequentRedirection = false;
        // check if server already redirected frequently
        if( !hint && !statusCheckInProgress) {
            synchronized( serverOneMinuteList.synchLock) { // critical section start {{
                HistoryList.HistoryListEntry entry = serverOneMinuteList.get(hostinfo);
                // Forces a probe after maxCount unprobed passes in the server window. With
                // maxCount 10, the first pass creates count 1 and passes two to ten raise it to
                // 10. The eleventh request probes and drops the entry.
                if( (null != entry) && (entry.count >= maxCount)) {
                    // so many user trying to connect to the server within one minute,
                    serverFrequentRedirection = true;
                    serverOneMinuteList.remove(hostinfo);
                    if( Log.dbgon()) {
                        Log.debug("hostAliveImpl : too many frequent requests for host , forcing status check : host " + host);
                    }
                }
            }
        }

        // an actual status check is made only when one of the flags asks for it
        if( (!hint &&
             !serverFrequentRedirection &&
             !statusCheckInProgress) ||
            findIfServerAlive(hostinfo, statusCheckInProgress)) {
            // add the server to one minute list
            synchronized( serverOneMinuteList.synchLock) { // critical section start {{
                // Every pass that returns true counts against the host, whether it was probed or
                // not.
                HistoryList.HistoryListEntry entry = serverOneMinuteList.get(hostinfo);
                if( null == entry) {
                    serverOneMinuteList.put(hostinfo, null);
                    if( Log.dbgon()) {
                        Log.debug("hostAliveImpl : adding new entry host " + host);
                    }
                } else {
                    entry.count++;
                    if( Log.dbgon()) {
                        Log.debug("hostAliveImpl : entry count " + entry.count + " host " + host);
                    }
                }
            }

            // add the user to the one minute list
            userOneMinuteList.put( uid, null);
            // The user was recorded just above, so the same user asking again within the window
            // forces a probe.
            return true;
        }

        Log.info("hostAliveImpl : UNAVAILABLE host " + host);
        return false;
    }

    /**
     * Synchronized so concurrent callers share one HostInfo per name. That object is the key in
     * the status maps and the server history.
     */
    private synchronized HostInfo getHostInfo( String host) {
        HostInfo hostInfo = (HostInfo)hostInfoMap.get(host);
        if( null == hostInfo) {
            hostInfo = new HostInfo(host);
            hostInfoMap.put(host, hostInfo);
        }
        return hostInfo;
    }

    // update the status of the host
    private void updateStatus( HostInfo hostInfo, String status){
        // Called only from hostAvailable, inside synchronized(this).
        hostStatusMap.put(hostInfo, status);
        if( Log.dbgon()) {
            Log.debug("hostinfo : " + hostInfo + " new status : " + status);
        }
    }

    private String getStatus( HostInfo hostInfo) {
        return (String)hostStatusMap.get(hostInfo);
    }


    /**
     * A callback mechanism from {@link HostAvailabilityMonitor} to report the host's availability.
     * @param availability true, if the host is available, false otherwise
     * @param host the {@link HostInfo} from which the monitor is monitoring
     */
    public void hostAvailable(HostInfo host, boolean availability) {
        // Starts a monitor only on a change to unavailable, from unknown or another status, so
        // repeated down reports do not start more monitors. The monitor is started outside the
        // lock. Its later callback with true clears HOST_UNAVAILABLE.
        boolean startMonitor = false;
        synchronized(this) { // synch over such that updates to hostinfo are accurate
            if( Log.dbgon()) {
                Log.debug("hostAvailable : host - " + host + " , available :" + availability);
            }
            String prevStatus = getStatus( host);
            String newStatus = availability ? "HOST_AVAILABLE" : "HOST_UNAVAILABLE";

            updateStatus( host, newStatus);

            if( !availability && ((null == prevStatus) || !prevStatus.equals(newStatus))) { 
                startMonitor = true;
            }
        }

        if( startMonitor) {
            if( Log.dbgon()) {
                Log.debug("hostAvailable : Monitor started for host - " + host);
            }
            HostAvailabilityMonitor monitor = new HostAvailabilityMonitor(host);
            monitor.addHostAvailabilityListener(this);
            monitor.start();
        }
    }

    /**
     * Starts or joins one HostStatusChecker per host and blocks until it leaves
     * HOST_STATUS_CHECK_IN_PROGRESS. Lock order is hostStatusCheckerMap, then this (via
     * hostAvailable). hostAliveImpl releases this before calling here.
     */
    protected boolean findIfServerAlive(HostInfo hostinfo, boolean statusCheckInProgress) {

        boolean retval = false;
        synchronized( hostStatusCheckerMap ) {
            HostStatusChecker checker = (HostStatusChecker)hostStatusCheckerMap.get(hostinfo);
            if( null == checker) {
                // The in-progress status was seen earlier, but that checker has already been
                // removed. Its result was published through hostAvailable, so read it from the
                // status map.
                if( statusCheckInProgress) {
                    // hoststatuschecker terminated after status updated
                    // just get the lastest status
                    String status = getStatus(hostinfo);
                    assert(null != status);
                    assert( !status.equals("HOST_STATUS_CHECK_IN_PROGRESS"));

                    if( Log.dbgon()) {
                        Log.debug("findIfServerAlive : HostStatusChecker already terminated : " + status);
                    }
                    return status.equals("HOST_AVAILABLE");
                }

                if( Log.dbgon()) {
                    Log.debug("findIfServerAlive : Starting new HostStatusChecker for host - " + hostinfo);
                }
                // The callback needs the map lock to notify, so it cannot run until this thread
                // releases the lock in wait.
                checker = new HostStatusChecker(
                    hostinfo,
                    new Runnable() {
                        public void run() {
                            synchronized(hostStatusCheckerMap) {
                                hostStatusCheckerMap.notifyAll();
                            }
                        }
                    });
                checker.start();
                hostStatusCheckerMap.put(hostinfo, checker);
            } else {
                if( Log.dbgon()) {
                    Log.debug("findIfServerAlive : HostStatusChecker already running for : " + hostinfo);
                }
            }


            boolean done = false;
            // Status is rechecked after each wakeup. Checkers for other hosts share this lock, so
            // their notifications just lead to another wait.
            while( !done && checker.getStatus().equals("HOST_STATUS_CHECK_IN_PROGRESS")) {
                try {
                    hostStatusCheckerMap.wait();
                } catch(InterruptedException iEx) {
                }
            }
            // The first waiter to wake removes the checker. Other waiters still hold the reference
            // and read its final status. A later caller starts a fresh checker.
            hostStatusCheckerMap.remove(hostinfo);

            if( Log.dbgon()) {
                Log.debug("findIfServerAlive : checker status : " + checker.getStatus());
            }

            assert(checker.getStatus().equals("HOST_AVAILABLE") ||
                   checker.getStatus().equals("HOST_UNAVAILABLE"));

            retval = checker.getStatus().equals("HOST_AVAILABLE");
            
            // update the status of the host, so that no one else checks untill the monitor has notified
            hostAvailable(hostinfo, retval);

            return retval;
        }
    }
}
