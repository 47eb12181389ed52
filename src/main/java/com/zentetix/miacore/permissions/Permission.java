package com.zentetix.miacore.permissions;

/**
 * One runtime permission of a request, with the permission group it was asked for.
 */
public class Permission {

    private final String name;
    private final String group;

    public Permission(String name, String group) {
        this.name = name;
        this.group = group;
    }

    public String getName() {
        return name;
    }

    public String getGroup() {
        return group;
    }
}
