// Stand-in for a template helper of the maker's library com.manchac.dosis, which no registry serves.
package com.manchac.dosis.labelTemplate;

import freemarker.template.TemplateModelException;

import java.util.List;

/**
 * formatZebraMultiLine(text, width), the lines of formatMultiLine joined with \&, the line break
 * inside a ZPL field block.
 */
public class FormatZebraMultiLine extends FormatMultiLine
{
    @Override
    public Object exec(List args) throws TemplateModelException
    {
        return String.join("\\&", wrap(args));
    }
}
