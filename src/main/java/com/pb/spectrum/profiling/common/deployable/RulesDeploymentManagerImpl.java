/*
 * initialize() must run before the getters: it parses the file once and fills two maps keyed by
 * rule name, one of RuleInfo and one of per-aggregator group and chart type. The getters only read
 * these maps, so before initialize() they return empty lists and null.
 */
package com.pb.spectrum.profiling.common.deployable;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pb.spectrum.productsdk.profiling.ChartsType;
import com.pb.spectrum.profiling.common.RuleInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reads the deployed profiling rules from profiling-rules.json at the class-path root: an array of
 * rules, each with name, description and aggregators (type, label, groupName, chartType).
 */
public class RulesDeploymentManagerImpl implements RulesDeploymentManager {

    private static final String RULES_RESOURCE = "/profiling-rules.json";
    private static final Log LOG = LogFactory.getLog(RulesDeploymentManagerImpl.class);

    /**
     * LinkedHashMap keeps rules in file order, which both list getters return.
     */
    private final Map<String, RuleInfo> ruleInfos = new LinkedHashMap<>();
    private final Map<String, DeployedRulesMetadata> ruleMetadata = new LinkedHashMap<>();

    public void initialize() throws IOException {
        JsonNode rules;
        try (InputStream in = getClass().getResourceAsStream(RULES_RESOURCE)) {
            if (in == null) {
                // A missing resource fails initialize at once rather than leaving an empty rule
                // set.
                throw new IOException("Rules file not found on the class path: " + RULES_RESOURCE);
            }
            rules = new ObjectMapper().readTree(in);
        }
        for (JsonNode rule : rules) {
            RuleInfo ruleInfo = new RuleInfo();
            // get() returns null for a missing name or description, so such an entry throws a
            // NullPointerException; aggregators is read with path(), so a rule without them gets
            // empty metadata.
            ruleInfo.setName(rule.get("name").asText());
            ruleInfo.setDescription(rule.get("description").asText());
            DeployedRulesMetadata metadata = new DeployedRulesMetadata();
            for (JsonNode aggregator : rule.path("aggregators")) {
                // A repeated label within one rule overwrites the earlier group and chart type;
                // chartType must equal a ChartsType constant name exactly, or valueOf throws
                // IllegalArgumentException.
                String label = aggregator.get("label").asText();
                metadata.getAggregatorLabelToGroupMap().put(label, aggregator.get("groupName").asText());
                metadata.getAggregatorLabelToChartMap().put(label, ChartsType.valueOf(aggregator.get("chartType").asText()));
            }
            // A repeated rule name replaces the earlier entry in both maps but keeps its first
            // position.
            ruleInfos.put(ruleInfo.getName(), ruleInfo);
            ruleMetadata.put(ruleInfo.getName(), metadata);
        }
        LOG.info("Loaded " + ruleInfos.size() + " profiling rules");
    }

    @Override
    public List<String> getProfilingRuleNames() {
        // A fresh copy on each call, so callers may change it without touching the loaded rules.
        return new ArrayList<>(ruleInfos.keySet());
    }

    @Override
    public List<RuleInfo> getProfilingRulesInfo() {
        return new ArrayList<>(ruleInfos.values());
    }

    @Override
    public DeployedRulesMetadata getDeployedRuleInfo(String ruleName) {
        return ruleMetadata.get(ruleName);
    }
}
