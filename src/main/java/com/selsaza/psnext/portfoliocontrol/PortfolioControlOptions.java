package com.selsaza.psnext.portfoliocontrol;

import com.selsaza.psnext.framework.Sandbox;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Options of the portfolio control.
 */
public class PortfolioControlOptions implements Externalizable
{
    public static final long serialVersionUID = 1L;

    // the Externalizable data.
    private byte[] m_data = null;

    public boolean m_enabled;
    public PortfolioRankView.Options m_rankOptions = new PortfolioRankView.Options();

    /**
     * Default constructor.
     */
    public PortfolioControlOptions()
    {
        m_enabled = true;
    }

    public PortfolioControlOptions(Sandbox sb)
    {
        this();
    }

    // always available
    public boolean isAvailable(Sandbox sb)
    {
        return true;
    }

    //
    // Externalizable
    //
    @Override
    public void writeExternal(ObjectOutput output) throws IOException
    {
        // Always write the current version of the persisted object
        output.writeInt(1);

        // The field order here must match readExternal exactly.
        output.writeObject(m_data);
        output.writeBoolean(m_enabled);
        output.writeObject(m_rankOptions);
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
    {
        int version = input.readInt();

        m_data = (byte[]) input.readObject();
        m_enabled = input.readBoolean();

        // Streams older than version 1 have no rank options, so default options are used for them.
        if (version >= 1)
            m_rankOptions = (PortfolioRankView.Options) input.readObject();
        else
            m_rankOptions = new PortfolioRankView.Options();
    }

    /**
     * Binds the loaded options to the given sandbox (UserOptions does this for every option
     * group): the portfolio options hold no sandbox references, so only missing rank options
     * (e.g. from a stream that stored null) are replaced by defaults.
     */
    public void refresh(Sandbox sb)
    {
        if (m_rankOptions == null)
            m_rankOptions = new PortfolioRankView.Options();
    }

    public byte[] getData()
    {
        return m_data;
    }

    public boolean getEnabled()
    {
        return m_enabled;
    }

    public PortfolioRankView.Options getRankOptions()
    {
        return m_rankOptions;
    }
}
