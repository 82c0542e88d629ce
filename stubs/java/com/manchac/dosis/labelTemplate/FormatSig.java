// Stand-in for a template helper of the maker's library com.manchac.dosis, which no registry serves.
package com.manchac.dosis.labelTemplate;

import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;
import freemarker.template.utility.DeepUnwrap;

import java.util.List;

/**
 * formatSig(text), the directions trimmed, with inner runs of spaces made one.
 */
public class FormatSig implements TemplateMethodModelEx
{
    @Override
    public Object exec(List args) throws TemplateModelException
    {
        return DeepUnwrap.unwrap((TemplateModel) args.get(0)).toString().trim().replaceAll(" {2,}", " ");
    }
}
