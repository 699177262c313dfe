// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.persistence;

/**
 * Converts between a stored primitive type P and the complex type C the caller works with.
 */
public interface PersistentDataType<P, C> {

    PersistentDataType<Byte, Byte> BYTE = new PrimitiveType<>(Byte.class);
    PersistentDataType<Integer, Integer> INTEGER = new PrimitiveType<>(Integer.class);
    PersistentDataType<Double, Double> DOUBLE = new PrimitiveType<>(Double.class);
    PersistentDataType<String, String> STRING = new PrimitiveType<>(String.class);
    PersistentDataType<Byte, Boolean> BOOLEAN = new BooleanType();

    Class<P> getPrimitiveType();

    Class<C> getComplexType();

    P toPrimitive(C complex, PersistentDataAdapterContext context);

    C fromPrimitive(P primitive, PersistentDataAdapterContext context);

    /** A type stored as itself. */
    final class PrimitiveType<T> implements PersistentDataType<T, T> {
        private final Class<T> type;

        private PrimitiveType(Class<T> type) {
            this.type = type;
        }

        @Override
        public Class<T> getPrimitiveType() {
            return type;
        }

        @Override
        public Class<T> getComplexType() {
            return type;
        }

        @Override
        public T toPrimitive(T complex, PersistentDataAdapterContext context) {
            return complex;
        }

        @Override
        public T fromPrimitive(T primitive, PersistentDataAdapterContext context) {
            return primitive;
        }
    }

    /** Booleans are stored as a byte, 1 for true and 0 for false. */
    final class BooleanType implements PersistentDataType<Byte, Boolean> {
        private BooleanType() {
        }

        @Override
        public Class<Byte> getPrimitiveType() {
            return Byte.class;
        }

        @Override
        public Class<Boolean> getComplexType() {
            return Boolean.class;
        }

        @Override
        public Byte toPrimitive(Boolean complex, PersistentDataAdapterContext context) {
            return (byte) (complex ? 1 : 0);
        }

        @Override
        public Boolean fromPrimitive(Byte primitive, PersistentDataAdapterContext context) {
            return primitive != 0;
        }
    }
}
