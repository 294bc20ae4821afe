package com.pb.spectrum.profiling.common.deployable;

import com.pb.spectrum.profiling.common.RuleInfo;

import java.util.List;

/**
 * The profiling rules deployed on the server.
 */
public interface RulesDeploymentManager {

    List<String> getProfilingRuleNames();

    List<RuleInfo> getProfilingRulesInfo();

    /**
     * @return the rule's aggregator metadata, or null for an unknown rule.
     */
    DeployedRulesMetadata getDeployedRuleInfo(String ruleName);
}
