package com.pb.spectrum.api.persistence;

/*
 * Stand-in for the host platform's API: the entity store, kept in memory and written per entity
 * class to <dataFolder>/entities/<simple class name>.json.
 */

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pb.spectrum.api.persistence.query.Clause;
import com.pb.spectrum.api.persistence.query.Delete;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BiPredicate;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class FileEntityManager implements EntityManager {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .setVisibility(PropertyAccessor.ALL, Visibility.NONE)
            .setVisibility(PropertyAccessor.FIELD, Visibility.ANY);

    private final Map<Class<?>, List<Object>> entities = new HashMap<>();

    private String dataFolder = "data";

    public void setDataFolder(String dataFolder) {
        this.dataFolder = dataFolder;
    }

    /** Re-reads the entities of every registered class from the data folder. */
    public synchronized void initialize() {
        entities.replaceAll((entityClass, list) -> load(entityClass));
    }

    @Override
    public synchronized void registerEntity(Class<?> entityClass) {
        stored(entityClass);
    }

    @Override
    public synchronized <T> T persist(T entity) {
        Field idField = idField(entity.getClass());
        if (idField.getAnnotation(Id.class).autoGenerate() && read(entity, idField) == null) {
            write(entity, idField, UUID.randomUUID().toString());
        }
        List<Object> list = stored(entity.getClass());
        Object copy = copy(entity);
        int i = indexOf(entity.getClass(), read(entity, idField));
        if (i < 0) {
            list.add(copy);
        } else {
            list.set(i, copy);
        }
        save(entity.getClass());
        return entity;
    }

    @Override
    public synchronized <T> T find(Class<T> entityClass, Object id) {
        int i = indexOf(entityClass, id);
        return i < 0 ? null : entityClass.cast(copy(stored(entityClass).get(i)));
    }

    @Override
    public synchronized void remove(Class<?> entityClass, Object id) {
        int i = indexOf(entityClass, id);
        if (i >= 0) {
            stored(entityClass).remove(i);
            save(entityClass);
        }
    }

    @Override
    public synchronized void remove(Delete delete) {
        Statement statement = (Statement) delete;
        stored(statement.entityClass).removeAll(matches(statement));
        save(statement.entityClass);
    }

    @Override
    public synchronized void update(Update update) {
        Statement statement = (Statement) update;
        for (Object entity : matches(statement)) {
            statement.values.forEach((name, value) -> {
                Field field = field(statement.entityClass, name);
                write(entity, field, convert(value, field));
            });
        }
        save(statement.entityClass);
    }

    @Override
    public StatementBuilder createStatementBuilder() {
        return new StatementBuilder() {
            public Select select(Class<?> entityClass) {
                return new Statement(entityClass);
            }

            public Update update(Class<?> entityClass) {
                return new Statement(entityClass);
            }

            public Delete delete(Class<?> entityClass) {
                return new Statement(entityClass);
            }
        };
    }

    @Override
    public <T> Query<T> createQuery(Select select) {
        return () -> select((Statement) select);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private synchronized <T> Rows<T> select(Statement statement) {
        Rows<T> rows = new Rows<>();
        matches(statement).forEach(entity -> rows.add((T) copy(entity)));
        if (statement.orderBy != null) {
            Field field = field(statement.entityClass, statement.orderBy);
            rows.sort(Comparator.comparing(e -> (Comparable) read(e, field),
                    Comparator.nullsFirst(Comparator.naturalOrder())));
        }
        return rows;
    }

    @SuppressWarnings("unchecked")
    private List<Object> matches(Statement statement) {
        return stored(statement.entityClass).stream().filter(e -> statement.clause == null
                || ((Predicate<BiPredicate<String, Object>>) statement.clause).test((name, value) -> {
                    Field field = field(statement.entityClass, name);
                    return Objects.equals(read(e, field), convert(value, field));
                })).collect(Collectors.toList());
    }

    private int indexOf(Class<?> entityClass, Object id) {
        Field idField = idField(entityClass);
        Object key = convert(id, idField);
        List<Object> list = stored(entityClass);
        for (int i = 0; i < list.size(); i++) {
            if (Objects.equals(read(list.get(i), idField), key)) {
                return i;
            }
        }
        return -1;
    }

    private List<Object> stored(Class<?> entityClass) {
        return entities.computeIfAbsent(entityClass, this::load);
    }

    private File file(Class<?> entityClass) {
        return new File(new File(dataFolder, "entities"), entityClass.getSimpleName() + ".json");
    }

    private List<Object> load(Class<?> entityClass) {
        File file = file(entityClass);
        try {
            return file.exists() ? MAPPER.readValue(file, MAPPER.getTypeFactory()
                    .constructCollectionType(ArrayList.class, entityClass)) : new ArrayList<>();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void save(Class<?> entityClass) {
        File file = file(entityClass);
        try {
            Files.createDirectories(file.getParentFile().toPath());
            File temp = File.createTempFile(file.getName(), ".tmp", file.getParentFile());
            MAPPER.writeValue(temp, stored(entityClass));
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Object copy(Object entity) {
        return MAPPER.convertValue(MAPPER.valueToTree(entity), entity.getClass());
    }

    private static Object convert(Object value, Field field) {
        return MAPPER.convertValue(value, field.getType());
    }

    private static Field idField(Class<?> entityClass) {
        return field(entityClass, f -> f.isAnnotationPresent(Id.class), "@Id");
    }

    private static Field field(Class<?> entityClass, String name) {
        return field(entityClass, f -> f.getName().equals(name), name);
    }

    /** The first field of the class or its superclasses that passes the test, made accessible. */
    private static Field field(Class<?> entityClass, Predicate<Field> test, String what) {
        for (Class<?> c = entityClass; c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (test.test(field)) {
                    field.setAccessible(true);
                    return field;
                }
            }
        }
        throw new IllegalArgumentException("No field " + what + " in " + entityClass.getName());
    }

    private static Object read(Object entity, Field field) {
        try {
            return field.get(entity);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void write(Object entity, Field field, Object value) {
        try {
            field.set(entity, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A select, update or delete on one entity class. */
    private static class Statement implements Select, Update, Delete {
        private final Class<?> entityClass;
        private final Map<String, Object> values = new LinkedHashMap<>();
        private Clause clause;
        private String orderBy;

        Statement(Class<?> entityClass) {
            this.entityClass = entityClass;
        }

        public Statement where(Clause clause) {
            this.clause = clause;
            return this;
        }

        public Statement orderBy(String fieldName) {
            this.orderBy = fieldName;
            return this;
        }

        public Statement set(String fieldName, Object value) {
            values.put(fieldName, value);
            return this;
        }
    }

    /** The result of a select: a list of copies. */
    private static class Rows<T> extends ArrayList<T> implements ResultSet<T> {
        public List<T> asList() {
            return this;
        }
    }
}
