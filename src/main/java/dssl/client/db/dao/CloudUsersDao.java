/*
 * Adds a reactive lookup of one cloud user to base operations.
 */
package dssl.client.db.dao;

import dssl.client.db.entity.CloudUserEntity;

import io.reactivex.Maybe;

public interface CloudUsersDao extends BaseDao<CloudUserEntity> {

    Maybe<CloudUserEntity> getUser(String userId);
}
