// Stand-in for a template helper of the maker's library com.manchac.dosis, which no registry serves.
package com.manchac.dosis.labelTemplate;

import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;
import freemarker.template.utility.DeepUnwrap;

import java.util.List;

/**
 * rightCrop(text, n), the last n characters of the text.
 */
public class RightCrop implements TemplateMethodModelEx
{
    @Override
    public Object exec(List args) throws TemplateModelException
    {
        String text = DeepUnwrap.unwrap((TemplateModel) args.get(0)).toString();
        int n = Integer.parseInt(DeepUnwrap.unwrap((TemplateModel) args.get(1)).toString());
        return text.length() > n ? text.substring(text.length() - n) : text;
    }
}
