// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package io.papermc.paper.registry;

/** Hands out the builder used to create a registry value of type {@code T}. */
@FunctionalInterface
public interface RegistryBuilderFactory<T, B> {

    /** A builder with nothing set yet. */
    B empty();
}
