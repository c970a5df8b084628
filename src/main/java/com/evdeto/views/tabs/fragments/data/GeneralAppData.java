/*
 * Keeps the branch list and the open charge card instance, each behind its own lock object so that
 * access to one never waits on the other.
 */
package com.evdeto.views.tabs.fragments.data;

import com.evdeto.model.Branch;
import com.evdeto.model.OpenChargeCardInstance;

import java.util.List;

public class GeneralAppData {
    private OpenChargeCardInstance openChargeCardInstance;
    private List<Branch> branches;

    private final Object openChargeCardInstanceSync = new Object();
    private final Object branchesSync = new Object();

    /**
     * The lock covers reading and replacing the reference only; any use of the returned list
     * afterward happens outside it.
     */
    public List<Branch> getBranches() {
        synchronized (branchesSync) {
            return branches;
        }
    }

    public void setBranches(List<Branch> branches) {
        synchronized (branchesSync) {
            this.branches = branches;
        }
    }

    public OpenChargeCardInstance getOpenChargeCardInstance() {
        synchronized (openChargeCardInstanceSync) {
            return openChargeCardInstance;
        }
    }

    public void setOpenChargeCardInstance(OpenChargeCardInstance openChargeCardInstance) {
        synchronized (openChargeCardInstanceSync) {
            this.openChargeCardInstance = openChargeCardInstance;
        }
    }
}
