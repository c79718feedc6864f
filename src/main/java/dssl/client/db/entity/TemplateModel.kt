package dssl.client.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The id is generated on insert when passed as 0; TEMPLATE_CHANNELS rows point at it and cascade
 * away with it.
 */
@Entity(tableName = "TEMPLATES")
data class TemplateModel(@PrimaryKey(autoGenerate = true)
                         var id: Int,
                         @ColumnInfo(name = "name")
                         var name: String,
                         @ColumnInfo(name = "pattern")
                         var pattern: String)
