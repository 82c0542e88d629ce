// Stand-in for a template helper of the maker's library com.manchac.dosis, which no registry serves.
package com.manchac.dosis.labelTemplate;

import freemarker.template.TemplateModelException;

import java.util.List;

/**
 * formatAdaptiveMultiLine(text, width, lines), the text wrapped at width, the width widened until
 * it fits in that many lines.
 */
public class FormatAdaptiveMultiLine extends FormatMultiLine
{
    @Override
    public Object exec(List args) throws TemplateModelException
    {
        String text = arg(args, 0);
        int width = Integer.parseInt(arg(args, 1));
        int lines = Integer.parseInt(arg(args, 2));
        List<String> wrapped = wrap(text, width);
        while (wrapped.size() > lines && width < text.length())
        {
            wrapped = wrap(text, ++width);
        }
        return String.join("\n", wrapped);
    }
}
