// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package com.destroystokyo.paper.entity.ai;

public enum GoalType {
    MOVE
}
