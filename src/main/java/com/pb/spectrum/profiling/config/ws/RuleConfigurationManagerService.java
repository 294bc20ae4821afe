package com.pb.spectrum.profiling.config.ws;

import com.g1.dcg.manager.Manager;
import com.pb.spectrum.profiling.common.RuleInfo;
import com.pb.spectrum.profiling.common.deployable.RulesDeploymentManager;

import java.util.Collection;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

/**
 * This class provides REST interface for listing profiling rules
 */
@Manager
@Path("/configuration/rule")
@Produces("application/json")
public class RuleConfigurationManagerService {

    /**
     * Set through the setter before requests arrive; no null check is made.
     */
    RulesDeploymentManager rulesDeploymentManager;

    /**
     * This method sets RulesDeploymentManager class instance
     *
     * @param rulesDeploymentManager
     */
    public void setRulesDeploymentManager(
            RulesDeploymentManager rulesDeploymentManager) {
        this.rulesDeploymentManager = rulesDeploymentManager;
    }

    /**
     * This methods lists profile rule names
     *
     * @return collection of rule names
     */
    @Path("list")
    @GET
    public Collection<String> listRules() {
        // Paths are relative to /configuration/rule, so this serves /configuration/rule/list and
        // the next method /configuration/rule/list/info.
        return rulesDeploymentManager.getProfilingRuleNames();
    }

    /**
     * This method lists information about available rules
     *
     * @return list of RuleInfo objects
     */
    @Path("list/info")
    @GET
    public List<RuleInfo> listRuleInfo() {
        return rulesDeploymentManager.getProfilingRulesInfo();
    }


}
