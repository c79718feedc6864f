/*
 * Room table of named camera placeholders, keyed by user and guid together, so one guid can appear
 * once per user.
 */
package dssl.client.db.entity

import androidx.room.Entity
import androidx.room.ForeignKey

/**
 * Deleting a CloudUserEntity row deletes that user's placeholders through the cascade.
 */
@Entity(tableName = "CAMERA_PLACEHOLDER",
        primaryKeys = ["user", "guid"],
        foreignKeys = [ForeignKey(entity = CloudUserEntity::class,
                                  parentColumns = ["username"],
                                  childColumns = ["user"],
                                  onDelete = ForeignKey.CASCADE)])
data class CameraPlaceholderModel(var guid: String, var name: String, var user: String)
