/*
 * Saves a cloud user name by wrapping it in a CloudUserEntity and handing the DAO's insertIfEmpty
 * call to runDbTask.
 */
package dssl.client.data

import dssl.client.db.dao.CloudUsersDao
import dssl.client.db.entity.CloudUserEntity
import javax.inject.Inject

class CloudUserRepository @Inject constructor(
    private val cloudUsersDao: CloudUsersDao
) : BaseRepository() {

    fun saveUser(username: String) {
        runDbTask {
            cloudUsersDao.insertIfEmpty(CloudUserEntity(username))
        }
    }
}
