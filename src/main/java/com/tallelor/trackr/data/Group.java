/*
 * Represents a group record held in a content provider, and passes every read and write through
 * the GroupPersistor it gets from a Persistor. Static methods look groups up or create them. An
 * instance can then fetch or replace its member and trackr lists, update its own row, or delete
 * it. A group tracks whether it came from the store. The member, trackr and update calls throw
 * PersistenceException until the group is persisted, either through the package-private
 * constructor or through insert.
 */
package com.tallelor.trackr.data;

import com.tallelor.trackr.TrackrUser;

import java.util.Collection;
import java.util.Set;

public class Group {
    public static Set<Group> getGroups(String userEmail, Persistor persistor) throws PersistenceException {
        return persistor.getGroupPersistor().getGroups(userEmail);
    }

    public static Group get(long id, Persistor persistor) throws PersistenceException {
        return persistor.getGroupPersistor().getGroup(id);
    }

    public static Group get(String uuid, Persistor persistor, String userEmail) throws PersistenceException {
        return persistor.getGroupPersistor().getGroup(uuid, userEmail);
    }

    /**
     * Creates the row at once and returns a group already marked persisted, unlike the public
     * constructor.
     */
    public static Group insert(String userEmail, String uuid, String name, String ownersEmail, boolean isDeleted, Persistor persistor) throws PersistenceException {
        return persistor.getGroupPersistor().create(userEmail, uuid, name, ownersEmail, isDeleted);
    }

    long id;
    String uuid;
    String name;
    String ownersEmail;
    boolean isDeleted;
    /**
     * Guards the member, trackr and update calls. It is transient, so serializers that honor the
     * modifier leave it out.
     */
    transient boolean isPersisted;

    /**
     * GroupPersistor uses this for rows it has read or created, so the group counts as persisted
     * from the start.
     */
    Group(long id, String uuid, String name, String ownersEmail, boolean isDeleted) {
        this.id = id;
        this.uuid = uuid;
        this.name = name;
        this.ownersEmail = ownersEmail;
        this.isDeleted = isDeleted;
        this.isPersisted = true;
    }

    /**
     * Builds an unsaved group whose id stays 0 until insert copies in the id the store generated.
     */
    public Group(String uuid, String name, String ownersEmail, boolean isDeleted) {
        this.uuid = uuid;
        this.name = name;
        this.ownersEmail = ownersEmail;
        this.isDeleted = isDeleted;
        this.isPersisted = false;
    }

    public long getId() {
        return id;
    }

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOwnersEmail() {
        return ownersEmail;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    /**
     * Only a stored group has an id that its member rows can be found under, hence the check.
     */
    public Collection<GroupMember> getGroupMembers(Persistor persistor) throws PersistenceException {
        if(!isPersisted) {
            throw new PersistenceException("Group must be inserted before fetching group members");
        }
        return persistor.getGroupPersistor().getGroupMembers(id);
    }

    public void persistGroupMembers(Collection<GroupMember> groupMembers, Persistor persistor) throws PersistenceException {
        if(!isPersisted) {
            throw new PersistenceException("Group must be inserted before persisting members.");
        }
        persistor.getGroupPersistor().setGroupMembers(this, groupMembers);
    }

    public Collection<String> getTrackrIds(Persistor persistor) throws PersistenceException {
        if(!isPersisted) {
            throw new PersistenceException("Group must be inserted before fetching trackrs");
        }
        return persistor.getGroupPersistor().getTrackrIds(id);
    }

    public void persistTrackrs(Collection<String> trackrIds, Persistor persistor) throws PersistenceException {
        if(!isPersisted) {
            throw new PersistenceException("Group must be inserted before persisting trackrs");
        }
        persistor.getGroupPersistor().setTrackrs(this, trackrIds);
    }

    public void update(Persistor persistor) throws PersistenceException {
        if(!isPersisted) {
            throw new PersistenceException("Group must be inserted before persisting.");
        }
        persistor.getGroupPersistor().persist(this);
    }

    /**
     * Each call asks the store for a new row built from this group's fields, then copies back only
     * the generated id and marks the group persisted.
     */
    public void insert(Persistor persistor, String userEmail) throws PersistenceException {
        Group g = persistor.getGroupPersistor().create(userEmail, uuid, name, ownersEmail, isDeleted);
        id = g.id;
        isPersisted = true;
    }

    /**
     * Unlike the other instance calls, there is no persisted check here, so an unsaved group
     * passes id 0.
     */
    public void forget(Persistor persistor) throws PersistenceException {
        persistor.getGroupPersistor().forget(id);
    }

    /**
     * The owner match ignores case, so "ABC" matches "abc". A null user or a null owner email
     * gives false.
     */
    public boolean isOwner(TrackrUser user) {
        return user != null && getOwnersEmail() != null && getOwnersEmail().equalsIgnoreCase(user.getName());
    }
}
