/*
 * Holds one study event whose payload must be JSON object text. wire() nests that payload as an
 * object, and fromWire() turns it back into a string.
 */
package cn.pribedor.study.core

import java.util.UUID
import org.json.JSONObject

data class StudyEvent(val id:String=UUID.randomUUID().toString(),val kind:String,val entityId:String,val occurredAt:Long=System.currentTimeMillis(),val payload:String){
 fun json()=JSONObject(payload); fun wire()=JSONObject().put("id",id).put("kind",kind).put("entity_id",entityId).put("occurred_at",occurredAt).put("payload",json())
 companion object{fun fromWire(j:JSONObject)= StudyEvent(j.getString("id"),j.getString("kind"),j.getString("entity_id"),j.getLong("occurred_at"),j.getJSONObject("payload").toString())}
}
