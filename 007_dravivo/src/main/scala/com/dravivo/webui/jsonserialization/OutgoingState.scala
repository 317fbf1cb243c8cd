package com.dravivo.webui.jsonserialization

import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember

/*
 * member: the member to be sent to the client
 * shouldHash: should this member be hashed when sending it to the client?
 * incomingChange: if this member was present in the request that we're responding to, then this is its value from the request
 */
case class OutgoingMemberChange(member: IDravivoObjectMember[_], shouldHash: Boolean, incomingChange: Option[Option[String]])
