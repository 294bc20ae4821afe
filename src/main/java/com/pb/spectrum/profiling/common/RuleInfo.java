/*
 * Plain bean for a rule's name and description; RulesDeploymentManagerImpl builds one per entry of
 * the rules file and keys its map by the name.
 */
package com.pb.spectrum.profiling.common;

/**
 * Name and description of a deployed profiling rule.
 */
public class RuleInfo {

    private String name;
    private String description;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
