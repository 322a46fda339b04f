/*
 * Minimal DiscoveryService that carries only a string id, fixed at construction and returned
 * unchanged by getId.
 */
package jp.syvevik.adv.common.net.multicast.discovery.test;

import jp.syvevik.adv.common.net.multicast.discovery.DiscoveryService;

public class SimpleDiscoveryService implements DiscoveryService {
    private static final long serialVersionUID = -8273912794689749807L;

    private String serviceId;

    /**
     * The id is stored as given, null included.
     */
    public SimpleDiscoveryService(String serviceId) {
        this.serviceId = serviceId;
    }

    @Override
    public Object getId() {
        return serviceId;
    }
}
