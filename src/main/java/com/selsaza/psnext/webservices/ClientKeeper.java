package com.selsaza.psnext.webservices;

import com.selsaza.psnext.client.Client;

/**
 * The '<em><b>Client Keeper</b></em>' Interface is implemented by objects that hold the Client object.
 */
public interface ClientKeeper
{
    /**
     * Retrieve the client application command object
     */
    Client getClient();
    
    /**
     * Set the client application command object
     */
    void setClient(Client client);
}
