/*
 * A plain bean with a no-argument constructor and setters, so Jackson can rebuild it from a
 * payload, and getters for writing it out.
 */
package de.dorvomex.eventsourcing.example;

/**
 * The example's entity.
 */
public class Person {

    private String id;
    private String name;

    public Person() {
    }

    public Person(final String id, final String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        // This "id name" form is what the example prints as the query state.
        return id + " " + name;
    }
}
