/*
 * Moves contacts between the device's legacy Contacts provider and the sync stream. It reads a
 * person, with notes, photo, work organization, phones, postal addresses, IMs, emails and group
 * memberships, into one nested byte record. It compares the checksums of all people with the
 * history table to list added, changed and deleted ids. It decodes incoming records and writes
 * them back. get(String, Cursor) builds the record that both outgoing data and every checksum come
 * from, so check, set and add all hash the same bytes. decodeValues fills the shared m_ fields and
 * set(String) turns them into provider rows, so these two must run in that order for one record at
 * a time.
 */
package us.velvivan.android.syncmate;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Each instance keeps the last decoded record in its m_ fields between decodeValues and
 * set(String), so decoding and writing for different records on one instance must not interleave.
 * m_server supplies the Context for the ContentResolver and the sync database used by check.
 */
public class ContactsApi extends ProviderApi
{
	// common fields
	
	static final String C_contact="_contact";
	static final String C_group="_group";
	static final String C_phone="_phone";
	static final String C_adress="_address";
	static final String C_date="_date";
	static final String C_relation="_relation";
	static final String C_im="_im";
	static final String C_email="_email";
	static final String C_url="_url";
	
	/**
	 * Column order is relied on: get(String, Cursor) reads index 1 as the display name and index 2
	 * as the notes. check passes its own cursor over this same projection into that method, so
	 * both queries must keep this order.
	 */
	private static final String[] CONTACT_PROJECTION = new String[] {
		Contacts.People._ID,
		Contacts.People.NAME,
		Contacts.People.NOTES
	};
	
    /**
     * Indexes used by the phone loop are 0 for the row id, 1 for the number, 2 for the type code
     * and 3 for the custom label.
     */
    private static final String[] PHONES_PROJECTION = new String[] {
        Contacts.People.Phones._ID,
        Contacts.People.Phones.NUMBER,
        Contacts.People.Phones.TYPE,
        Contacts.People.Phones.LABEL
    };
	
	/**
	 * Shared by the address, IM and email queries. Index 2 is the data text, 3 the type code and 4
	 * the label. Index 5, AUX_DATA, is read only for IMs, where it holds a pre: or custom:
	 * protocol marker.
	 */
	private static final String[] METHODS_PROJECTION = new String[] {
        Contacts.ContactMethods._ID,
        Contacts.ContactMethods.KIND,
        Contacts.ContactMethods.DATA,
        Contacts.ContactMethods.TYPE,
        Contacts.ContactMethods.LABEL,
        Contacts.ContactMethods.AUX_DATA
	};
	
    /**
     * The organization branch reads index 3 as the company and index 4 as the job title.
     */
    private static final String[] ORGANIZATIONS_PROJECTION = new String[] {
        Contacts.Organizations._ID,
        Contacts.OrganizationColumns.TYPE,
        Contacts.OrganizationColumns.LABEL,
        Contacts.OrganizationColumns.COMPANY,
        Contacts.OrganizationColumns.TITLE,
  };
	
	/**
	 * m_contact holds the flat contact fields from the C_contact sub-record, and each list holds
	 * one ContentValues per nested child record. m_groups keeps only each group's name, taken from
	 * the nested record's value entry.
	 */
	ContentValues m_contact=null;
	List<ContentValues> m_phones=null;
	List<ContentValues> m_adresses=null;
	List<ContentValues> m_ims=null;
	List<ContentValues> m_dates=null;
	List<ContentValues> m_relations=null;
	List<ContentValues> m_emails=null;
	List<ContentValues> m_urls=null;
	List<String> m_groups=null;

	ContactsApi(SyncMateService server)
	{
		super(server);
	}
    
    /**
     * Writes one C_group record per provider group, holding its name under value, and then a
     * closing end marker. A null cursor still yields a stream that holds only that end marker.
     */
    @Override
    public byte[] getGroups()
    {
    	ByteArrayOutputStream s=new ByteArrayOutputStream(0);
    	
    	ContentResolver resolver=m_server.mContext.getContentResolver();
    	Cursor gcur=resolver.query(Contacts.Groups.CONTENT_URI,new String[] {Contacts.GroupsColumns.NAME},null,null,null);
		if (gcur!=null)
		{
	    	try
	    	{
	    		while (gcur.moveToNext())
	    		{		    	
	    			writeStream(s,C_group);
					writeStream(s,"value",gcur.getString(0));

					writeStreamEnd(s);			
	    		}
	    	}
			finally
			{
				gcur.close();
			}
		}
	    writeStreamEnd(s);
	    return s.toByteArray(); 
    }
	
	/**
	 * Serializes one person. cc must already sit on that person's row of a CONTACT_PROJECTION
	 * query, and id must parse as a long for the _id entry. Output is a C_contact sub-record with
	 * notes, photo and organization, then _id, then one tagged sub-record per phone, address, IM,
	 * email and group, and a final end marker. Any exception is logged and turns into null.
	 */
	public byte[] get(String id,Cursor cc)
	{
		try
		{
			ContentResolver resolver=m_server.mContext.getContentResolver();
			
			ByteArrayOutputStream s=new ByteArrayOutputStream(0);

			// The contact's own fields sit in the C_contact sub-record, which the writeStreamEnd
			// after the organization block closes. Everything after that belongs to the outer
			// record.
			writeStream(s,C_contact);		

			if (cc!=null)
			{				
			    // notes
	
				writeStream(s,"notes",cc.getString(2));
			}
			
			// photo
			
			InputStream in=Contacts.People.openContactPhotoInputStream(resolver,Uri.withAppendedPath(Contacts.People.CONTENT_URI, id));
			// available() is taken as the whole photo size and read in a single call. A stream
			// that reports nothing available adds no image entry.
			if (in!=null && in.available()>0)
			{		
				byte[] data=new byte[in.available()];
				in.read(data);
				in.close();

				writeStream(s,"image",data);
			}
			
			// organization
			
			{
				// Only the provider's work organization feeds the company fields. When several
				// work rows exist, the first row wins. With no row, or a null cursor, the display
				// name goes out as gtitle.
				Cursor corg=resolver.query(Contacts.Organizations.CONTENT_URI,ORGANIZATIONS_PROJECTION,Contacts.OrganizationColumns.PERSON_ID+"=? AND "+Contacts.OrganizationColumns.TYPE+"="+String.valueOf(Contacts.OrganizationColumns.TYPE_WORK),new String[] {id},null);
				try
				{			
					if (corg!=null)
					{
				    	if (corg.moveToFirst())
				    	{		    	
							// display as company
							
							if (corg.getString(3)!=null && corg.getString(3).equalsIgnoreCase(cc.getString(1)))
							{
								writeStream(s,"display as company","company");					
							}
							else
							{
								// title
								
								writeStream(s,"gtitle",cc.getString(1));						
							}
							
							// company name
							
							writeStream(s,"company name",corg.getString(3));					
	
							// job title
							
							writeStream(s,"job title",corg.getString(4));					
				    	}
				    	else
				    	{
							// title
							
							writeStream(s,"gtitle",cc.getString(1));				    		
				    	}
					}
					else
					{
						// title
						
						writeStream(s,"gtitle",cc.getString(1));			    		
					}
				}
				finally
				{
					if (corg!=null)
						corg.close();
				}
			}
			
			// Closes the C_contact sub-record, so _id and the child records below sit at the outer
			// level.
			writeStreamEnd(s);
			
	    	////////////////////////////////////////////////////////////////////////
	    	// _id
			
			writeStream(s,"_id",Long.parseLong(id));
			
	    	////////////////////////////////////////////////////////////////////////
	    	// phones
			
	        Cursor pcur=resolver.query(Contacts.Phones.CONTENT_URI,PHONES_PROJECTION,Contacts.Phones.PERSON_ID+"=?", new String[] {id}, null);
	    	// Each phone row becomes its own C_phone sub-record holding the number, the row id and
	    	// a type word.
	    	if (pcur!=null)
	    	{
				try
				{			
			    	while (pcur.moveToNext())
			    	{		    	
			    		writeStream(s,C_phone);		    		
						
						writeStream(s,"value",pcur.getString(1));
						writeStream(s,"_id",pcur.getLong(0));						
								
						// Six standard type codes map to fixed words that set(String) maps back.
						// Any other code, custom included, goes out as other, with its label when
						// that is non-empty. Example: a custom type labelled Car becomes label
						// Car, type other, and set(String) stores it again as TYPE_CUSTOM with
						// label Car.
						switch (pcur.getInt(2))
						{
						case Contacts.PhonesColumns.TYPE_FAX_HOME:
							writeStream(s,"type","home fax");						
							break;

						case Contacts.PhonesColumns.TYPE_FAX_WORK:
							writeStream(s,"type","work fax");						
							break;
							
						case Contacts.PhonesColumns.TYPE_HOME:
							writeStream(s,"type","home");						
							break;

						case Contacts.PhonesColumns.TYPE_MOBILE:
							writeStream(s,"type","mobile");						
							break;
							
						case Contacts.PhonesColumns.TYPE_PAGER:
							writeStream(s,"type","pager");						
							break;
							
						case Contacts.PhonesColumns.TYPE_WORK:
							writeStream(s,"type","work");						
							break;
							
						default:			
							if (!pcur.isNull(3) && pcur.getString(3).length()>0)
							{
								writeStream(s,"label",pcur.getString(3));						
							}
							writeStream(s,"type","other");						
							break;
						}		
						
						writeStreamEnd(s);			
			    	}
				}
	    		finally
	    		{
	        		pcur.close();
	    		}
	    	}
	    	
	    	////////////////////////////////////////////////////////////////////////
	    	// addresses
	    	
			{
			    // Postal addresses are contact methods of KIND_POSTAL. Their data column is one
			    // newline-separated text.
			    Cursor mcur=resolver.query(Contacts.ContactMethods.CONTENT_URI,METHODS_PROJECTION,Contacts.ContactMethods.PERSON_ID+"=? AND "+Contacts.ContactMethodsColumns.KIND+"="+String.valueOf(Contacts.KIND_POSTAL), new String[] {id}, null);
		    	if (mcur!=null)
		    	{
					try
					{			
				    	while (mcur.moveToNext())
				    	{				    		
				    		writeStream(s,C_adress);					    							
				    		
				    		// data
				    		
				    		String[] lines = mcur.getString(2).split("\n");
				    		
				    		// street
				    		
    						writeStream(s,"street",lines[0].trim());
    						
    						// Lines map in order to street, city, state, postal code and country,
    						// each trimmed. Missing trailing lines produce no entry. Example: 12
    						// Main St, Springfield and IL on three lines yield street, city and
    						// state only. Because split drops trailing empty strings, the padded
    						// five-line text that set(String) writes for a street and city only
    						// also yields just those two entries.
    						if (lines.length>1)
    						{
    			    			// city
    			    			
    		    				writeStream(s,"city",lines[1].trim());

    		    				if (lines.length>2)
    		    				{			    				
    		    					// state
    		    					
    		    					writeStream(s,"state",lines[2].trim());
    		    					
    		    					if (lines.length>3)
    		    					{
    			    					// postal code
    			    					
    			    					writeStream(s,"postal code",lines[3].trim());
    			    					
    			    					if (lines.length>4)
    			    					{
    			    						// country
    			    						
    			    						writeStream(s,"country",lines[4].trim());						    						
    			    					}						    						
    		    					}	    	    				    					
    		    				}						    				    		    					
    						}						
							
							writeStream(s,"_id",mcur.getLong(0));						
									
							// The same type mapping as for emails: home and work are named, and
							// anything else becomes other with the stored label when it is
							// non-empty.
							switch (mcur.getInt(3))
							{
							case Contacts.ContactMethodsColumns.TYPE_HOME:
								writeStream(s,"type","home");						
								break;

							case Contacts.ContactMethodsColumns.TYPE_WORK:
								writeStream(s,"type","work");						
								break;
								
							default:			
								if (!mcur.isNull(4) && mcur.getString(4).length()>0)
								{
									writeStream(s,"label",mcur.getString(4));						
								}
								writeStream(s,"type","other");						
								break;
							}							    							    				    			
				    		
							writeStreamEnd(s);			    		
				    	}
					}
		    		finally
		    		{
		        		mcur.close();
		    		}
		    	}
			}
	    	
	    	////////////////////////////////////////////////////////////////////////
	    	// ims
			
			{
			    // IM rows are contact methods of KIND_IM. The user handle is in the data column
			    // and the protocol marker is in AUX_DATA.
			    Cursor mcur=resolver.query(Contacts.ContactMethods.CONTENT_URI,METHODS_PROJECTION,Contacts.ContactMethods.PERSON_ID+"=? AND "+Contacts.ContactMethodsColumns.KIND+"="+String.valueOf(Contacts.KIND_IM), new String[] {id}, null);
		    	if (mcur!=null)
		    	{
					try
					{			
				    	while (mcur.moveToNext())
				    	{				    		
				    		writeStream(s,C_im);					    							
				    		
				    		// data
				    		
				    		writeStream(s,"user",mcur.getString(2));						
							
							writeStream(s,"_id",mcur.getLong(0));						

							// type
							
				    		boolean handled=false;
				    		
					    	// AUX_DATA is split at colons. pre:<number> names a built-in protocol
					    	// and custom:<name> names a user-defined one. A value with no colon,
					    	// or with nothing after it, such as pre:, splits to one part and is
					    	// skipped, so only the TYPE column decides.
					    	if (!mcur.isNull(5))
					    	{
					    		String[] customProto=mcur.getString(5).split(":");
					    		if (customProto.length>1)
					    		{
						    		if (customProto[0].equalsIgnoreCase("pre"))
						    		{
						    			int proto=0;
						    			try
						    			{
						    				// Integer.decode also accepts 0x and # hex and
						    				// leading-zero octal. A non-numeric suffix leaves
						    				// proto at 0 before the range check.
						    				proto=Integer.decode(customProto[1]);
						    			}
						    			catch (NumberFormatException e)
						    			{
						    				// keep the default protocol
						    			}
						    			
						    			// Any value below AIM or above JABBER in the constant
						    			// order is sent as AIM.
						    			if (proto<Contacts.ContactMethods.PROTOCOL_AIM || proto>Contacts.ContactMethods.PROTOCOL_JABBER)
						    				proto=Contacts.ContactMethods.PROTOCOL_AIM;
						    			
						    			// AIM, Yahoo, ICQ, MSN and Jabber go out as services and
						    			// leave handled false, so the TYPE column still decides
						    			// the type. Skype, QQ and Google Talk have no service word
						    			// of their own. They go out as service jabber with a fixed
						    			// label and type other, and set(String) turns them back
						    			// into protocols through that label.
						    			switch (proto)
						    			{
						    			case Contacts.ContactMethods.PROTOCOL_AIM:
											writeStream(s,"service","aim");
						    				break;
						    				
						    			case Contacts.ContactMethods.PROTOCOL_YAHOO:
											writeStream(s,"service","yahoo");
						    				break;
						    				
						    			case Contacts.ContactMethods.PROTOCOL_ICQ:
											writeStream(s,"service","icq");
						    				break;
						    				
						    			case Contacts.ContactMethods.PROTOCOL_MSN:
											writeStream(s,"service","msn");
						    				break;
						    				
						    			case Contacts.ContactMethods.PROTOCOL_JABBER:
											writeStream(s,"service","jabber");
						    				break;
						    				
						    			case Contacts.ContactMethods.PROTOCOL_SKYPE:
											writeStream(s,"service","jabber");
											writeStream(s,"label","skype");
											writeStream(s,"type","other");						
											handled=true;																		
						    				break;
						    				
						    			case Contacts.ContactMethods.PROTOCOL_QQ:
											writeStream(s,"service","jabber");
											writeStream(s,"label","qq");
											writeStream(s,"type","other");						
											handled=true;																		
						    				break;
						    				
						    			case Contacts.ContactMethods.PROTOCOL_GOOGLE_TALK:
											writeStream(s,"service","jabber");
											writeStream(s,"label","google talk");
											writeStream(s,"type","other");						
											handled=true;																		
						    				break;
						    							    							    					
						    			// Other in-range protocol codes are sent as jabber,
						    			// keeping the row's own label when it is non-empty.
						    			default:
											writeStream(s,"service","jabber");
											if (!mcur.isNull(4) && mcur.getString(4).length()>0)
											{
												writeStream(s,"label",mcur.getString(4));						
											}
											writeStream(s,"type","other");
											handled=true;
						    				break;
						    			}
						    		}
						    		else
						    		if (customProto[0].equalsIgnoreCase("custom"))
						    		{
						    			// custom:<name> sends the name as the label with type
						    			// other and no service entry. Example: custom:Lab gives
						    			// label Lab. set(String) then stores it under the Jabber
						    			// marker, because that label is not a known name.
						    			writeStream(s,"label",customProto[1]);
						    			writeStream(s,"type","other");
						    			handled=true;
						    		}
					    		}
					    	}
					    	
					    	// Reached for the five named services and for unrecognized markers.
					    	// The row's TYPE column then picks home, work or other with its label.
					    	if (!handled)
					    	{							
								switch (mcur.getInt(3))
								{
								case Contacts.ContactMethodsColumns.TYPE_HOME:
									writeStream(s,"type","home");						
									break;

								case Contacts.ContactMethodsColumns.TYPE_WORK:
									writeStream(s,"type","work");						
									break;
									
								default:			
									if (!mcur.isNull(4) && mcur.getString(4).length()>0)
									{
										writeStream(s,"label",mcur.getString(4));						
									}
									writeStream(s,"type","other");						
									break;
								}							    							    				    			
					    	}											    														
				    		
							writeStreamEnd(s);			    		
				    	}
					}
		    		finally
		    		{
		        		mcur.close();
		    		}
		    	}
			}
	    	
	    	////////////////////////////////////////////////////////////////////////
	    	// emails
			
			{
			    // Email rows are contact methods of KIND_EMAIL. The address is in the data column
			    // and the type words match the ones set(String) reads back.
			    Cursor mcur=resolver.query(Contacts.ContactMethods.CONTENT_URI,METHODS_PROJECTION,Contacts.ContactMethods.PERSON_ID+"=? AND "+Contacts.ContactMethodsColumns.KIND+"="+String.valueOf(Contacts.KIND_EMAIL), new String[] {id}, null);
		    	if (mcur!=null)
		    	{
					try
					{			
				    	while (mcur.moveToNext())
				    	{				    		
				    		writeStream(s,C_email);					    							
				    		
				    		// data
				    		
				    		writeStream(s,"value",mcur.getString(2));						
							
							writeStream(s,"_id",mcur.getLong(0));						
									
							switch (mcur.getInt(3))
							{
							case Contacts.ContactMethodsColumns.TYPE_HOME:
								writeStream(s,"type","home");						
								break;

							case Contacts.ContactMethodsColumns.TYPE_WORK:
								writeStream(s,"type","work");						
								break;
								
							default:			
								if (!mcur.isNull(4) && mcur.getString(4).length()>0)
								{
									writeStream(s,"label",mcur.getString(4));						
								}
								writeStream(s,"type","other");						
								break;
							}							    							    				    			
				    		
							writeStreamEnd(s);			    		
				    	}
					}
		    		finally
		    		{
		        		mcur.close();
		    		}
		    	}
			}
						    	
	    	////////////////////////////////////////////////////////////////////////
	    	// groups
			
			{
		    	// Membership rows carry the group name, so each group becomes a C_group record
		    	// holding just that name under value.
		    	Cursor gcur=resolver.query(Contacts.GroupMembership.CONTENT_URI,new String[] {Contacts.Groups.NAME},Contacts.GroupMembership.PERSON_ID+"=?",new String[] {id},null);
		    	if (gcur!=null)
		    	{
					try
					{			
			    		while (gcur.moveToNext())
			    		{		    	
			    			writeStream(s,C_group);										
							writeStream(s,"value",gcur.getString(0));
							writeStreamEnd(s);												
			    		}
					}
		    		finally
		    		{
		    			gcur.close();
		    		}
		    	}
			}
			
			// This final end marker closes the outer record. It is the zero length that ends the
			// top-level decodeValues call when the record is read back.
			writeStreamEnd(s);			    		
	    	
	    	return s.toByteArray(); 
		}
    	catch (Exception e)
    	{
			Log.e("syncmate", "get contact failed", e);
    	}
    	
    	return null;
	}
    
    /**
     * Looks up one person by id and serializes them through get(String, Cursor). The result is
     * also kept in m_str. When no row matches or the query gives a null cursor, the method returns
     * null.
     */
    @Override
    public byte[] get(String _id)
    {
    	try
    	{
			ContentResolver resolver=m_server.mContext.getContentResolver();

			Cursor cc=resolver.query(Contacts.People.CONTENT_URI,CONTACT_PROJECTION,"people."+Contacts.People._ID+"=?",new String[] {_id},null);
			if (cc!=null)
			{
				if (cc.getCount()==0)
				{					
					cc.close();
					return null;
				}
				
				cc.moveToFirst();
				
				m_str=get(_id,cc);
					
				cc.close();
			}
			else
				return null;
			
			return m_str; 
    	}
    	catch (Exception e)
    	{
			Log.e("syncmate", "get contact failed", e);
    	}
    	
    	return null;
    }
    
    /**
     * Returns the id of the group with this exact name. When the lookup finds no row, or gets a
     * null cursor, it creates the group and returns the new id. Zero stands for not found, so any
     * lookup result of 0 also leads to an insert.
     */
    public Long getGroupId(String name)
    {
		Long id=(long)0;
		
		ContentResolver resolver=m_server.mContext.getContentResolver();
		
		Cursor cf=resolver.query(Contacts.Groups.CONTENT_URI,new String[] {Contacts.Groups._ID},Contacts.GroupsColumns.NAME+"=?",new String[] {name},null);
		if (cf!=null)
		{
			try
			{
				if (cf.moveToFirst())
				{
					id=cf.getLong(0);				
				}
			}
			finally
			{
				cf.close();
			}
		}
		
		if (id==0)
		{
			ContentValues m=new ContentValues();
			m.put(Contacts.Groups.NAME,name);
			id=ContentUris.parseId(resolver.insert(Contacts.Groups.CONTENT_URI,m));
		}
		
    	return id;
    }
    
    /**
     * Runs the base class cleanup first and then removes every person one at a time. The ids are
     * collected and the cursor closed before any delete, so no delete runs against rows the open
     * cursor is still walking. The result is true whatever the individual delete counts are.
     */
    @Override
    public Boolean deleteAll()
    {
    	super.deleteAll();
    	
    	// all records
    	
		ContentResolver resolver=m_server.mContext.getContentResolver();
		
		Cursor cc=resolver.query(Contacts.People.CONTENT_URI,new String[] {Contacts.People._ID},null,null,null);			
		List<String> records=new ArrayList<String>();
		while (cc.moveToNext())
		{
			records.add(cc.getString(0));
		}
		if (cc!=null)
			cc.close();
		
		for (String _id:records)
		{
			resolver.delete(Uri.withAppendedPath(Contacts.People.CONTENT_URI, _id),null,null);
		}
    	
    	return true;
    }
    
    /**
     * Returns true only when exactly one person row was removed. No matching row, or more than
     * one, gives false, after the base class's delete has run either way.
     */
    @Override
    public Boolean delete(String _id)
    {
    	super.delete(_id);
    	
		ContentResolver resolver=m_server.mContext.getContentResolver();
		
		if (resolver.delete(Contacts.People.CONTENT_URI,Contacts.People._ID+"=?",new String[] {_id})==1)
	    {
	    	return true;
	    }
    	
    	return false;
    }
    
    /**
     * Compares every current contact's checksum with the history recorded for this client and
     * provider. New ids go to add, ids whose checksum differs go to change, and history ids no
     * longer present go to del. The ids are also recorded in records_add, records_change and
     * records_del. Errors are logged and give null.
     */
    @Override
    public byte[] check()
    {
    	super.check();
    	
	    try
	    {
		    ByteArrayOutputStream os=new ByteArrayOutputStream(0);
	
		    ByteArrayOutputStream add=new ByteArrayOutputStream(0);
		    ByteArrayOutputStream change=new ByteArrayOutputStream(0);
		    ByteArrayOutputStream del=new ByteArrayOutputStream(0);
	
		    // check against local db
		    	    	    	    
		    List<Long> all=new ArrayList<Long>();
		    List<Long> hids=new ArrayList<Long>();
		    List<Long> hsums=new ArrayList<Long>();
	
		    // Loads the last recorded checksum for each element id. hids and hsums are filled
		    // together and stay index-aligned, so indexOf on one list finds the matching sum in
		    // the other.
		    Cursor cc=m_server.syncmate_db.rawQuery("select element_id,hash from history where client="+m_server.current_client_id+" and provider="+provider_id,null);
		    while (cc.moveToNext())
		    {
		    	hids.add(cc.getLong(0));
		    	hsums.add(cc.getLong(1));
		    }
		    cc.close();
	    			    	    	
			ContentResolver resolver=m_server.mContext.getContentResolver();
					
			// Each row of this cursor feeds get(String, Cursor) directly. The checksum therefore
			// covers the same bytes get(String) returns for this contact, and set and add store
			// their sums the same way.
			cc=resolver.query(Contacts.People.CONTENT_URI,CONTACT_PROJECTION,null,null,null);
		    while (cc.moveToNext())
		    {
		    	String _id=cc.getString(0);
		    	long cid=cc.getLong(0);
		    	
				// get record
				    				
				byte[] value=get(_id,cc);
				
			    // get checksum
			    
			    long csum=checkSum(value);
			    // A zero checksum makes the contact count as absent. It is left out of all, so if
			    // history lists its id, that id is reported under del.
			    if (csum==0)
			    	continue;
		    	
		    	// add
		    	
		    	all.add(cid);
		    	
		    	// check
		    	
		    	int pos=hids.indexOf(cid);
		    	// An id missing from history is new. An id that is present counts as changed only
		    	// when its checksum differs from the stored one. An equal checksum adds nothing to
		    	// either list.
		    	if (pos==-1)
		    	{
		    		records_add.put(_id,csum);		    		
		    		writeStream(add,cid);
		    	}
		    	else
		    	{
		    		if (csum!=hsums.get(pos))
		    		{
		    			records_change.put(_id,csum);		    		
		    			writeStream(change,cid);
		    		}
		    	}
		    }		    
		    cc.close();
		    
		    // del records
		    
		    for (Long hid:hids)
		    {
		    	// Any history id not seen among the current contacts is reported as deleted.
		    	// Example: history holds 1, 2 and 3, and the device has 1 with the same sum, 2
		    	// with a new sum, and 4. The result is add 4, change 2 and del 3.
		    	if (!all.contains(hid))
		    	{
		    		records_del.add(hid.toString());		    		
		    		writeStream(del,hid.longValue());
		    	}
		    }
		    
		    // write
		    
		    byte[] tmp=add.toByteArray();
		    // Each section is a short count followed by its ids. The count is the byte length
		    // divided by 8, so each id written above is taken to fill 8 bytes. Because the count
		    // is cast to short, it holds at most 32767 ids per section.
		    writeStream(os,(short)(tmp.length/8));
		    if (tmp.length>0)
		    	os.write(tmp);
		    
		    tmp=change.toByteArray();
		    writeStream(os,(short)(tmp.length/8));
		    if (tmp.length>0)
		    	os.write(tmp);
		    
		    tmp=del.toByteArray();
		    writeStream(os,(short)(tmp.length/8));
		    if (tmp.length>0)
		    	os.write(tmp);
		    
		    return os.toByteArray();
	    } 
	    catch (Exception e)
	    {
			Log.e("syncmate", "check contacts failed", e);
	    }
	    
	    return null;
    }    
    
    /**
     * Reads one record from the buffer's current position. Each entry starts with a short name
     * length and the name bytes, and a zero length ends the record and returns the plain values
     * gathered so far. A tag name recurses into a nested record that ends at its own zero length,
     * and the result goes to the matching m_ field, not into the returned map. The buffer must be
     * array-backed with offset 0, because names and values are copied from array() at position().
     */
    public ContentValues decodeValues(ByteBuffer stream)
    {
    	ContentValues a=new ContentValues();
    	
    	while (true)
    	{
	        // The byte order comes from the caller. Both set(String, byte[]) and add switch the
	        // buffer to little-endian before calling.
	        short l=stream.getShort();
			if (l==0)
				return a;
		
			// The name bytes are turned into text with the platform default charset, and the
			// position is moved past them by hand.
			String name=new String(stream.array(),stream.position(),l);
			stream.position(stream.position()+l);
			
			// Tags compare case-insensitively. A C_contact entry replaces m_contact with the
			// nested record, so a second C_contact overrides the first.
			if (name.equalsIgnoreCase(C_contact))
			{
				if (m_contact==null)
					m_contact=new ContentValues();
				
				m_contact=decodeValues(stream);
			}
			else
			if (name.equalsIgnoreCase(C_phone))
			{
				if (m_phones==null)
					m_phones=new ArrayList<ContentValues>();

				{
					m_phones.add(decodeValues(stream));
				}
			}        							
			else
			if (name.equalsIgnoreCase(C_adress))
			{
				if (m_adresses==null)
					m_adresses=new ArrayList<ContentValues>();

				{
					m_adresses.add(decodeValues(stream));
				}
			}        							
			else
			if (name.equalsIgnoreCase(C_im))
			{
				if (m_ims==null)
					m_ims=new ArrayList<ContentValues>();

				{
					m_ims.add(decodeValues(stream));
				}
			}	
			else
			if (name.equalsIgnoreCase(C_relation))
			{
				if (m_relations==null)
					m_relations=new ArrayList<ContentValues>();

				{
					m_relations.add(decodeValues(stream));
				}
			}	
			else
			if (name.equalsIgnoreCase(C_url))
			{
				if (m_urls==null)
					m_urls=new ArrayList<ContentValues>();

				{
					m_urls.add(decodeValues(stream));
				}
			}	
			else
			if (name.equalsIgnoreCase(C_date))
			{
				if (m_dates==null)
					m_dates=new ArrayList<ContentValues>();

				{
					m_dates.add(decodeValues(stream));
				}
			}	
			else
			if (name.equalsIgnoreCase(C_email))
			{
				if (m_emails==null)
					m_emails=new ArrayList<ContentValues>();

				{
					m_emails.add(decodeValues(stream));
				}
			}	
			else
			if (name.equalsIgnoreCase(C_group))
			{
				if (m_groups==null)
					m_groups=new ArrayList<String>();

				{
					// Only the nested group record's value entry is kept. A group record without
					// value throws a NullPointerException out of decodeValues.
					m_groups.add(decodeValues(stream).get("value").toString());
				}
			}
			else
			if (name.equalsIgnoreCase("image"))
    		{    			
		        // image is the one binary entry. It carries an int length and that many raw bytes,
		        // which are stored as a byte array.
		        int il=stream.getInt();

		        byte[] image=new byte[il];
		        System.arraycopy(stream.array(), stream.position(), image, 0, il);

		        a.put(name,image);
				stream.position(stream.position()+il);
    		}
			else
			{
		        // Every other name carries an int length and that much text. For example, a notes
		        // entry becomes a string value in the returned map.
		        int sl=stream.getInt();
		        String value=new String(stream.array(),stream.position(),sl);
		        a.put(name,value);
				stream.position(stream.position()+sl);
			}								
    	}
    }
    
    /**
     * Writes the decoded record to the provider and returns the person id. With a null _id it
     * inserts a new person. Otherwise it updates that person, and _id must parse as a long.
     * m_contact must be non-null. On update, the work organization, phones, postal addresses, IMs,
     * emails and group memberships are each deleted and rebuilt from the m_ lists, so a null list
     * leaves that kind empty.
     */
    public Long set(String _id)
    {
		// set
		
		ContentResolver resolver=m_server.mContext.getContentResolver();
		
		// contact
			
		{
			ContentValues args=new ContentValues();
			
			String name="";
			
			// The name joins first, middle and last name with single spaces and skips empty parts.
			// Example: first Ann, no middle, last Lee gives Ann Lee.
			if (!TextUtils.isEmpty(m_contact.getAsString("first name")))
			{					
				name=m_contact.getAsString("first name");
			}
			
			if (!TextUtils.isEmpty(m_contact.getAsString("middle name")))
			{
				if (TextUtils.isEmpty(name))
					name=m_contact.getAsString("middle name");
				else
					name=name+" "+m_contact.getAsString("middle name");
			}
			
			if (!TextUtils.isEmpty(m_contact.getAsString("last name")))
			{
				if (TextUtils.isEmpty(name))
					name=m_contact.getAsString("last name");
				else
					name=name+" "+m_contact.getAsString("last name");
			}

			// With no name parts, the company name becomes NAME, which get later reports as
			// display as company. With neither, NAME is left out of args, so an update keeps the
			// stored name.
			if (TextUtils.isEmpty(name))
			{
				if (TextUtils.isEmpty(m_contact.getAsString("company name")))
					;
				else							
					args.put(Contacts.People.NAME,m_contact.getAsString("company name"));				
			}
			else
			{
				args.put(Contacts.People.NAME,name);				
			}
			
			args.put(Contacts.People.NOTES,m_contact.getAsString("notes"));										
			
			Long id;
			
			// STARRED is set only on insert, so an update never touches the existing star. The new
			// id is parsed from the URI that insert returns.
			if (_id==null)
			{
				args.put(Contacts.People.STARRED,0);
				id=ContentUris.parseId(resolver.insert(Contacts.People.CONTENT_URI,args));
			}
			else
			{
				id=Long.parseLong(_id);
				resolver.update(Uri.withAppendedPath(Contacts.People.CONTENT_URI,_id),args,null,null);
			}
			
			// The photo is written on both paths from whatever image bytes the C_contact record
			// carried.
			Contacts.People.setPhotoData(resolver, Uri.withAppendedPath(Contacts.People.CONTENT_URI,id.toString()),m_contact.getAsByteArray("image"));
						
			// organization
			
			if (_id!=null)
			{
				// The old work organization is removed so that only the one rebuilt below remains.
				// Other organization types are kept.
				resolver.delete(Contacts.Organizations.CONTENT_URI,Contacts.OrganizationColumns.PERSON_ID+"=? and "+Contacts.OrganizationColumns.TYPE+"="+String.valueOf(Contacts.OrganizationColumns.TYPE_WORK),new String[] {_id});
			}
			
			// An organization row is added when either key arrived, even with an empty value. It
			// is always stored as the work type, which is the only one get reads back.
			if (m_contact.containsKey("company name") || m_contact.containsKey("job title"))
			{
				ContentValues m=new ContentValues();
             	m.put(Contacts.OrganizationColumns.COMPANY,m_contact.getAsString("company name"));
             	m.put(Contacts.OrganizationColumns.TITLE,m_contact.getAsString("job title"));
             	m.put(Contacts.OrganizationColumns.TYPE,Contacts.OrganizationColumns.TYPE_WORK);
                m.put(Contacts.OrganizationColumns.PERSON_ID, id);
                
                resolver.insert(Contacts.Organizations.CONTENT_URI,m);
			}
			
			// phones
			
			if (_id!=null)
			{
				resolver.delete(Contacts.Phones.CONTENT_URI,Contacts.Phones.PERSON_ID+"=?",new String[] {_id});
			}
						
			if (m_phones!=null)
			{					
				for (ContentValues a:m_phones)
				{						
					// personal & label & type
									
			    	ContentValues m=new ContentValues();
			    	m.put(Contacts.PhonesColumns.NUMBER,a.getAsString("value"));
			    	m.put(Contacts.Phones.PERSON_ID, id);
				
			    	// A missing type counts as empty. It then falls through the six known words
			    	// into the label branch, so it becomes TYPE_OTHER or TYPE_CUSTOM.
			    	String type=a.getAsString("type");
			    	if (type==null)
			    		type="";
			    	
			    	if (type.equalsIgnoreCase("home"))
			    	{			    		
			    		m.put(Contacts.Phones.TYPE,Contacts.PhonesColumns.TYPE_HOME);
			    	}
			    	else
			    	if (type.equalsIgnoreCase("mobile"))
			    	{			    		
			    		m.put(Contacts.Phones.TYPE,Contacts.PhonesColumns.TYPE_MOBILE);
			    	}
			    	else
			    	if (type.equalsIgnoreCase("work"))
			    	{			    		
			    		m.put(Contacts.Phones.TYPE,Contacts.PhonesColumns.TYPE_WORK);
			    	}
			    	else
			    	if (type.equalsIgnoreCase("work fax"))
			    	{			    		
			    		m.put(Contacts.Phones.TYPE,Contacts.PhonesColumns.TYPE_FAX_WORK);
			    	}
			    	else
			    	if (type.equalsIgnoreCase("home fax"))
			    	{			    		
			    		m.put(Contacts.Phones.TYPE,Contacts.PhonesColumns.TYPE_FAX_HOME);
			    	}
			    	else
			    	if (type.equalsIgnoreCase("pager"))
			    	{			    		
			    		m.put(Contacts.Phones.TYPE,Contacts.PhonesColumns.TYPE_PAGER);
			    	}
			    	else
			    	{			    		
			    		String label=a.getAsString("label");
			    		if (label==null)
			    			label="";
			    		
			    		if (TextUtils.isEmpty(label))
				    		m.put(Contacts.Phones.TYPE,Contacts.PhonesColumns.TYPE_OTHER);
			    		else
			    		{
				    		m.put(Contacts.Phones.TYPE,Contacts.PhonesColumns.TYPE_CUSTOM);
							m.put(Contacts.Phones.LABEL,label);
			    		}
			    	}
			    	
			    	resolver.insert(Contacts.Phones.CONTENT_URI,m);
			    	
				}
			}
				
			if (_id!=null)
			{
				resolver.delete(Contacts.ContactMethods.CONTENT_URI,Contacts.ContactMethods.PERSON_ID+"=? and "+Contacts.ContactMethodsColumns.KIND+"="+String.valueOf(Contacts.KIND_POSTAL),new String[] {_id});
			}
			
			// adress
			
			if (m_adresses!=null)
			{					
				for (ContentValues a:m_adresses)
				{						
					// personal & label & type
									
			    	ContentValues m=new ContentValues();
			    	m.put(Contacts.ContactMethodsColumns.KIND,Contacts.KIND_POSTAL);
			    	m.put(Contacts.ContactMethods.PERSON_ID, id);
			    	
	    			// street
			    	
			    	String street=a.getAsString("street");
			    	if (street==null)
			    		street="";

			    	// city
	    			
	    			String city=a.getAsString("city");
	    			if (city==null)
	    				city="";			    			
	    			
	    			// state
	    			
	    			String state=a.getAsString("state");
	    			if (state==null)
	    				state="";			    			
	    			
	    			// postal code
	    			
	    			String zip=a.getAsString("postal code");
	    			if (zip==null)
	    				zip="";			    			
	    			
	    			// country
	    			
	    			String country=a.getAsString("country");
	    			if (country==null)
	    				country="";			    			
	    			
		    			
					// All five parts are always joined with four newlines, empty ones included.
					// Example: street 12 Main St with country X and nothing else stores 12 Main
					// St, three blank lines, then X, and get reads back an empty city, state and
					// postal code between them.
					m.put(Contacts.ContactMethodsColumns.DATA,street+'\n'+city+'\n'+state+'\n'+zip+'\n'+country);
			    			    			    			
			    	String type=a.getAsString("type");
			    	if (type==null)
			    		type="";
			    	
			    	if (type.equalsIgnoreCase("home"))
			    	{			    		
			    		m.put(Contacts.ContactMethodsColumns.TYPE,Contacts.ContactMethodsColumns.TYPE_HOME);
			    	}
			    	else
			    	if (type.equalsIgnoreCase("work"))
			    	{			    		
			    		m.put(Contacts.ContactMethodsColumns.TYPE,Contacts.ContactMethodsColumns.TYPE_WORK);
			    	}
			    	else
			    	{			    		
			    		String label=a.getAsString("label");
			    		
			    		// A label only matters when the type is neither home nor work. An empty
			    		// label gives TYPE_OTHER, and a non-empty one gives TYPE_CUSTOM with that
			    		// label.
			    		if (TextUtils.isEmpty(label))
				    		m.put(Contacts.Phones.TYPE,Contacts.ContactMethodsColumns.TYPE_OTHER);
			    		else
			    		{
				    		m.put(Contacts.Phones.TYPE,Contacts.ContactMethodsColumns.TYPE_CUSTOM);
							m.put(Contacts.Phones.LABEL,a.getAsString("label"));
			    		}			    		
			    	}
			    	
			    	resolver.insert(Contacts.ContactMethods.CONTENT_URI,m);					
				}
			}
			
			if (_id!=null)
			{
				resolver.delete(Contacts.ContactMethods.CONTENT_URI,Contacts.ContactMethods.PERSON_ID+"=? and "+Contacts.ContactMethodsColumns.KIND+"="+String.valueOf(Contacts.KIND_IM),new String[] {_id});
			}
			
			// im
			
			if (m_ims!=null)
			{					
				for (ContentValues a:m_ims)
				{						
					// personal & label & type
	    			
			    	ContentValues m=new ContentValues();
			    	m.put(Contacts.ContactMethodsColumns.KIND,Contacts.KIND_IM);
			    	m.put(Contacts.ContactMethods.PERSON_ID, id);
			    	m.put(Contacts.ContactMethodsColumns.DATA,a.getAsString("user"));			    			    			    			
				    				
			    	String type=a.getAsString("type");
			    	if (type==null)
			    		type="";
	    			
	    			String label=a.getAsString("label");
	    			if (label==null)
	    				label="";			    			
   			    			
			    	// The service words aim, yahoo, icq and msn map straight to pre: markers.
			    	// Without a known service, the label picks Google Talk, QQ or Skype and is
			    	// then cleared, so it does not also become a custom type label. Any other
			    	// label, or none, falls back to Jabber. Example: service jabber, label skype
			    	// and type other come back as the Skype marker with TYPE_OTHER.
			    	String proto=a.getAsString("service");
			    	if (proto==null)
			    		proto="";
			    	
			    	if (proto.equalsIgnoreCase("aim"))
			    	{			    		
			    		m.put(Contacts.ContactMethodsColumns.AUX_DATA,"pre:"+String.valueOf(Contacts.ContactMethods.PROTOCOL_AIM));			    		
			    	}
			    	else
			    	if (proto.equalsIgnoreCase("yahoo"))
			    	{			    		
			    		m.put(Contacts.ContactMethodsColumns.AUX_DATA,"pre:"+String.valueOf(Contacts.ContactMethods.PROTOCOL_YAHOO));			    		
			    	}
			    	else
			    	if (proto.equalsIgnoreCase("icq"))
			    	{			    		
			    		m.put(Contacts.ContactMethodsColumns.AUX_DATA,"pre:"+String.valueOf(Contacts.ContactMethods.PROTOCOL_ICQ));			    		
			    	}
			    	else
			    	if (proto.equalsIgnoreCase("msn"))
			    	{			    		
			    		m.put(Contacts.ContactMethodsColumns.AUX_DATA,"pre:"+String.valueOf(Contacts.ContactMethods.PROTOCOL_MSN));			    		
			    	}
			    	else
			    	if (!TextUtils.isEmpty(label))
			    	{			    		
		    			if (label.equalsIgnoreCase("google talk"))
		    			{
		    	    		m.put(Contacts.ContactMethodsColumns.AUX_DATA,"pre:"+String.valueOf(Contacts.ContactMethods.PROTOCOL_GOOGLE_TALK));			    		
		    	    		label=null;
		    			}
		    			else
		    			if (label.equalsIgnoreCase("qq"))
		    			{
		    	    		m.put(Contacts.ContactMethodsColumns.AUX_DATA,"pre:"+String.valueOf(Contacts.ContactMethods.PROTOCOL_QQ));			    		
		    	    		label=null;			    	    		
		    			}
		    			else
		    			if (label.equalsIgnoreCase("skype"))
		    			{
		    	    		m.put(Contacts.ContactMethodsColumns.AUX_DATA,"pre:"+String.valueOf(Contacts.ContactMethods.PROTOCOL_SKYPE));			    		
		    	    		label=null;
		    			}
		    			else
		    			{
		    				m.put(Contacts.ContactMethodsColumns.AUX_DATA,"pre:"+String.valueOf(Contacts.ContactMethods.PROTOCOL_JABBER));
		    			}
			    	}
			    	else
			    	{			    		
	    				m.put(Contacts.ContactMethodsColumns.AUX_DATA,"pre:"+String.valueOf(Contacts.ContactMethods.PROTOCOL_JABBER));			    				
			    	}
			    			    			    			
			    	// A label cleared above makes isEmpty true, so an IM recognized by its label
			    	// is stored as TYPE_OTHER unless its type is home or work.
			    	if (type.equalsIgnoreCase("home"))
			    	{			    		
			    		m.put(Contacts.ContactMethodsColumns.TYPE,Contacts.ContactMethodsColumns.TYPE_HOME);
			    	}
			    	else
			    	if (type.equalsIgnoreCase("work"))
			    	{			    		
			    		m.put(Contacts.ContactMethodsColumns.TYPE,Contacts.ContactMethodsColumns.TYPE_WORK);
			    	}
			    	else
			    	{			    		
			    		if (TextUtils.isEmpty(label))
				    		m.put(Contacts.Phones.TYPE,Contacts.ContactMethodsColumns.TYPE_OTHER);
			    		else
			    		{
				    		m.put(Contacts.Phones.TYPE,Contacts.ContactMethodsColumns.TYPE_CUSTOM);
							m.put(Contacts.ContactMethodsColumns.LABEL,label);
			    		}			    		
			    	}
			    	
			    	resolver.insert(Contacts.ContactMethods.CONTENT_URI,m);					
				}
			}
			
			if (_id!=null)
			{
				resolver.delete(Contacts.ContactMethods.CONTENT_URI,Contacts.ContactMethods.PERSON_ID+"=? and "+Contacts.ContactMethodsColumns.KIND+"="+String.valueOf(Contacts.KIND_EMAIL),new String[] {_id});
			}
			
			// email
			
			if (m_emails!=null)
			{					
				for (ContentValues a:m_emails)
				{						
					// personal & label & type
	    			
			    	ContentValues m=new ContentValues();
			    	m.put(Contacts.ContactMethodsColumns.KIND,Contacts.KIND_EMAIL);
			    	m.put(Contacts.ContactMethods.PERSON_ID, id);
			    	// Email rows follow the address rule for types: home and work are named, and
			    	// otherwise a non-empty label gives TYPE_CUSTOM while an empty one gives
			    	// TYPE_OTHER.
			    	m.put(Contacts.ContactMethodsColumns.DATA,a.getAsString("value"));			    			    			    			
				    				
			    	String type=a.getAsString("type");
			    	if (type==null)
			    		type="";
	    			
			    	if (type.equalsIgnoreCase("home"))
			    	{			    		
			    		m.put(Contacts.ContactMethodsColumns.TYPE,Contacts.ContactMethodsColumns.TYPE_HOME);
			    	}
			    	else
			    	if (type.equalsIgnoreCase("work"))
			    	{			    		
			    		m.put(Contacts.ContactMethodsColumns.TYPE,Contacts.ContactMethodsColumns.TYPE_WORK);
			    	}
			    	else
			    	{			    		
			    		String label=a.getAsString("label");
			    		if (TextUtils.isEmpty(label))
				    		m.put(Contacts.Phones.TYPE,Contacts.ContactMethodsColumns.TYPE_OTHER);
			    		else
			    		{
				    		m.put(Contacts.Phones.TYPE,Contacts.ContactMethodsColumns.TYPE_CUSTOM);
							m.put(Contacts.ContactMethodsColumns.LABEL,a.getAsString("label"));
			    		}			    		
			    	}
			    	
			    	resolver.insert(Contacts.ContactMethods.CONTENT_URI,m);					
				}
			}
			
			if (_id!=null)
			{
				resolver.delete(Contacts.GroupMembership.CONTENT_URI,Contacts.GroupMembership.PERSON_ID+"=?",new String[] {_id});
			}
			
			// groups
			
			boolean inc=false;
			
			// Each group name is found or created through getGroupId and linked to the person. inc
			// records whether the exact, case-sensitive name Contacts was among them. If it was
			// not, a Contacts membership is added below, so every contact written here ends up in
			// that group, even when no groups arrived.
			if (m_groups!=null)
			{						
				for (String group:m_groups)
				{
					Long v=getGroupId(group);
					if (v!=0)
					{
						inc|=group.compareTo("Contacts")==0;

						ContentValues g=new ContentValues();				
						g.put(Contacts.GroupMembership.GROUP_ID,v);
						g.put(Contacts.GroupMembership.PERSON_ID,id);
		    			
		    			resolver.insert(Contacts.GroupMembership.CONTENT_URI, g);			
					}
				}			
			}
			
			if (!inc)
			{
				// add default group
				
				ContentValues g=new ContentValues();				
				g.put(Contacts.GroupMembership.GROUP_ID,getGroupId("Contacts"));
				g.put(Contacts.GroupMembership.PERSON_ID,id);
    			
    			resolver.insert(Contacts.GroupMembership.CONTENT_URI, g);							
			}
			
			return id;
		}							
    }
    
    /**
     * Replaces an existing contact from an incoming record. Every m_ field is cleared first, so
     * nothing from a previous record carries over, and the buffer is read little-endian from
     * position 0. A missing or empty C_contact record returns false before the provider is
     * touched. After writing, the contact is re-read through get, so the sum passed to
     * updateHistory is the one check computes for this contact while it stays unchanged.
     */
    @Override
    public Boolean set(String _id,byte[] value)
    {    
			m_contact=null;
			m_groups=null;
			m_phones=null;
			m_adresses=null;
			m_ims=null;
			m_dates=null;
			m_relations=null;
			m_emails=null;
			m_urls=null;
    		
    		ByteBuffer stream=ByteBuffer.wrap(value);
    		stream.order(ByteOrder.LITTLE_ENDIAN);    		
    		stream.position(0);

    		decodeValues(stream);
    
    		if (m_contact==null || m_contact.size()==0)
    			return false;
    		
    		if (set(_id)!=null)
    		{
        	    // compute sum

        	    byte[] m=get(_id);
        	    long sum=checkSum(m);
        	    
        	    // replace    	     	    
        	    
    			updateHistory(_id,sum);

    			return true;
    		}
    			
		return false;
    }
    
    /**
     * Inserts a new contact from an incoming record, with the same reset and decode steps as
     * set(String, byte[]). It returns null when no C_contact fields arrived. Otherwise it returns
     * the new person id after recording the checksum of the re-read contact through addHistory.
     */
    @Override
    public Long add(byte[] value)
    {    
			m_contact=null;
			m_groups=null;
			m_phones=null;
			m_adresses=null;
			m_ims=null;
			m_dates=null;
			m_relations=null;
			m_emails=null;
			m_urls=null;
    		
    		ByteBuffer stream=ByteBuffer.wrap(value);
    		stream.order(ByteOrder.LITTLE_ENDIAN);    		
    		stream.position(0);

    		decodeValues(stream);
    
    		if (m_contact==null || m_contact.size()==0)
    			return null;
    		
    		Long id=set(null);
    		if (id!=null)
    		{
        	    // compute sum

        	    byte[] m=get(id.toString());
        	    long sum=checkSum(m);
        	    
        	    // record in history
        	    
    			addHistory(id.toString(),sum);

    			return id;
    		}
    			
		return null;
    }
}
