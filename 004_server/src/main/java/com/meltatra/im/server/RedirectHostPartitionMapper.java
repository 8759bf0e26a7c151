package com.meltatra.im.server;

import java.io.File;
import java.util.HashMap;

/**
 * Maps partition numbers to redirect hosts. The hosts file is read once, when the mapper is built.
 */
public class RedirectHostPartitionMapper {

    private HashMap    _partitionHosts;

    public RedirectHostPartitionMapper() throws Exception {
        
        ServerConfig config = ServerConfig.getServerConfig();
        String configDir = config.getSetting("iim.instancedir", ".")
        					+ File.separator + "config";
		
		String hostsFileName = config.getSetting(
						           "iim_server.redirect.db.hosts", 
	                               configDir + File.separator + RedirectManager.DEF_DB_HOSTS);

        // loadHostsFile returns null when the file has no host lines, so an empty hosts file makes
        // construction fail here.
        String[] hosts = RedirectManager.loadHostsFile(hostsFileName);
        if (hosts == null) {
            throw new Exception ("Unable to get the redirect hosts");
        }

        buildMaps(hosts);
    }

    /**
     * keeps the associations between hosts and partition Id.
     * The config file redirect.hosts provides the host list, the index of
     * the partition is given by the row number
     *
     */
    private void buildMaps(String[] hosts) {
		_partitionHosts = new HashMap();

        for (int i=0; i < hosts.length; i++) {
            // Partition numbers count from zero over the kept lines. For example, the third host
            // line becomes partition 2.
            Integer partition = new Integer(i);
			_partitionHosts.put(partition, hosts[i]);
		}
	}
	
	/**
	 * retrieves the host where the partition is located
	 * @param partition the partition Id
	 * @return the host
	 */
	public String getHost(Integer partition) {
		
		String host = null;

        if (partition != null) {
		    host = (String) _partitionHosts.get(partition);
		    //if not found on the hosts assigned to this realm
		    //assign it to the last one
	    	if (host == null) {
		       	// A partition past the end falls back to the last host. With 3 hosts, partition 7
		       	// maps to the host at partition 2. Negative numbers still give null.
		       	int totalHosts = _partitionHosts.size();
	    		if (partition.intValue() >= totalHosts) {
    				host = (String) _partitionHosts.get(new Integer(totalHosts - 1));
    			}
    		}
		}
		
    	return host;
	}
}
