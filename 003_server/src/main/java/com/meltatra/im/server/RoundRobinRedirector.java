/*
 * A Redirector that hands out the configured hosts in rotation. The constructor loads the host
 * list and precomputes one rotated copy per starting position. Each getOtherHost call returns the
 * next copy, so successive callers see a different first host, with the rest as fallbacks.
 */
package com.meltatra.im.server;

import com.sun.im.provider.Redirector;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class RoundRobinRedirector implements Redirector {
    private static final String ROUNDROBIN_PARTITIONS_FILE = "iim_server.redirect.roundrobin.partitions";
    private static ServerConfig _config = ServerConfig.getServerConfig();
    private String[] _hosts;
    private List[] hostList;
    private int _index=0;

    RoundRobinRedirector() throws Exception {
    	// Uses the configured partitions file, or redirect.hosts in the config directory.
    	String hostsFileName = _config.getSetting(ROUNDROBIN_PARTITIONS_FILE, 
                               NMS.getConfigDir() + File.separator + RedirectManager.DEF_DB_HOSTS);
        _hosts = RedirectHostPartitionMapper.loadHostsFile(hostsFileName);
        if (_hosts==null)
            throw new Exception("Unable to get the redirect hosts");
        buildHostArray();
    }
    // builds one rotation of the host list per starting position
    private void buildHostArray() {
       int count = 0;
       // Hosts [a,b,c] give [a,b,c], [b,c,a] and [c,a,b]; each list is wrapped unmodifiable
       // because the same instance is returned to every caller.
       hostList =  new List[_hosts.length];
       while(count < _hosts.length) {
          int endCount = _hosts.length;
          int tcount = count;
          List tlist = new ArrayList(_hosts.length);
          while(tcount < endCount) {
             tlist.add(_hosts[tcount]);
             tcount++;
          }
          for(tcount= 0;tcount < count;tcount++) {
                     tlist.add(_hosts[tcount]);
                  }
          hostList[count] = Collections.unmodifiableList(tlist);
          count++;
       }
    }

    /**
     * Synchronized so reading and advancing _index happen together. With three hosts the index
     * runs 0,1,2,0. The client address is unused, and uid and domain only appear in the log.
     */
    public synchronized List getOtherHost(InetAddress client, String uid, String dom) {
        List redirectHost = hostList[_index];
        _index++;
        _index%= _hosts.length;
        Log.debug("[RoundRobinRedirector] Redirecting "+uid+"@"+dom +" to "+redirectHost);
        return redirectHost;
    }
}
