package github.eremiyuh.riftforged.deviant;

import github.eremiyuh.riftforged.playerrpg.VanillaAttributeSystem;
import github.eremiyuh.riftforged.playerrpg.VanillaStat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DeviantAttributeCalculator {

    /**
     * Distributes the owner's RPG stat point pool into the deviant's preset
     * stats round-robin, capping each stat at 99.
     */
    public static void applyOwnerPreset(Deviant deviant, int ownerRpgLevel) {
        // Allocated points are reset first, so a null or empty preset leaves the deviant with none;
        // the gear stats stay for the max-health formula the summon applies next.
        deviant.setVStr(0);
        deviant.setVAgi(0);
        deviant.setVDex(0);
        deviant.setVVit(0);
        deviant.setVInt(0);
        deviant.setVLuk(0);
        DeviantPreset preset = deviant.getPreset();
        if (preset == null) return;

        // Build ordered list of stats the preset focuses on
        List<VanillaStat> order = new ArrayList<>();
        // Stats are taken in VanillaStat declaration order, so earlier stats get the leftover
        // points. Example: a pool of 7 over STR and DEX gives STR 4, DEX 3.
        for (VanillaStat stat : VanillaStat.values()) {
            if (preset.getStats().contains(stat)) order.add(stat);
        }
        if (order.isEmpty()) return;

        int pool = VanillaAttributeSystem.pointPool(ownerRpgLevel);
        int[] alloc = new int[order.size()];
        int i = 0;
        while (pool > 0) {
            int idx = i % order.size();
            if (alloc[idx] < 99) {
                alloc[idx]++;
                pool--;
            }
            i++;
            // Safety: all stats at cap
            if (i > order.size() && Arrays.stream(alloc).allMatch(a -> a >= 99)) break;
        }

        for (int k = 0; k < order.size(); k++) {
            switch (order.get(k)) {
                case STR -> deviant.setVStr(alloc[k]);
                case AGI -> deviant.setVAgi(alloc[k]);
                case DEX -> deviant.setVDex(alloc[k]);
                case VIT -> deviant.setVVit(alloc[k]);
                case INT -> deviant.setVInt(alloc[k]);
                case LUK -> deviant.setVLuk(alloc[k]);
                default -> { }
            }
        }
    }
}
